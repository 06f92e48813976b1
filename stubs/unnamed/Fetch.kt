// Stand-in for OkHttp and expo-fetch parts under the names the unnamed pieces use: a response
// with its body source, the native response's states, and the block that finishes a response.
// Called members only.
package unnamed

import java.io.InputStream

/** A response body's source: reads from its stream. */
class BodySource(private val input: InputStream) {
  fun read(buffer: ByteArray): Int = input.read(buffer)
}

class HttpBody(private val source: BodySource) {
  fun source() = source
}

/** A call's response: its body (none for a bodiless response); closed once finished. */
class HttpResponse(@JvmField val body: HttpBody?) {
  var isClosed = false
    private set

  fun close() {
    isClosed = true
  }
}

enum class NativeResponseState { RESPONSE_RECEIVED, BODY_STREAMING_STARTED, BODY_STREAMING_CANCELLED, BODY_COMPLETED, ERROR_RECEIVED }

/** Variant 3: closes the response it holds. */
class ContextBlock(private val variant: Int, private val x: Any?, private val target: Any?) : Function2<Any?, Any?, Any?> {
  override fun invoke(scope: Any?, cont: Any?): Any? {
    (target as HttpResponse).close()
    return Unit
  }
}
