// Stand-in for expo-fetch (expo.modules.fetch.NativeResponse): its state, the events it sends
// and the body bytes it streamed.
package expo.modules.fetch

import okio.BufferedSource
import unnamed.NativeResponseState
import unnamed.ResumeContinuation
import java.io.ByteArrayOutputStream

class NativeResponse {
  private var state = NativeResponseState.RESPONSE_RECEIVED
  @JvmField val events = ArrayList<String>()
  @JvmField val received = ByteArrayOutputStream()

  fun i0(): NativeResponseState = state

  fun k0(newState: NativeResponseState) {
    state = newState
  }

  /** Sends an event to JavaScript. */
  fun a0(name: String) {
    events.add(name)
  }

  companion object {
    /** Streams the source to its end: each chunk is kept and sent as data. */
    @JvmStatic fun h0(response: NativeResponse, source: BufferedSource, cont: ResumeContinuation): Any? {
      response.k0(NativeResponseState.BODY_STREAMING_STARTED)
      val buffer = ByteArray(8192)
      while (true) {
        val n = source.read(buffer)
        if (n < 0) return Unit
        response.received.write(buffer, 0, n)
        response.a0("didReceiveResponseData")
      }
    }
  }
}
