// Stand-in for expo-fetch parts under the names the unnamed pieces use: the native response's
// states, and the block that finishes an OkHttp response. Called members only.
package unnamed

import okhttp3.Response

enum class NativeResponseState { RESPONSE_RECEIVED, BODY_STREAMING_STARTED, BODY_STREAMING_CANCELLED, BODY_COMPLETED, ERROR_RECEIVED }

/** Variant 3: closes the response it holds. */
class ContextBlock(private val variant: Int, private val x: Any?, private val target: Any?) : Function2<Any?, Any?, Any?> {
  override fun invoke(scope: Any?, cont: Any?): Any? {
    (target as Response).close()
    return Unit
  }
}
