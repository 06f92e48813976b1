package expo.modules

import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.AsyncFunctionComponent
import expo.modules.kotlin.modules.Module
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CompletableFuture
import org.robolectric.Shadows.shadowOf

/** A module as Expo runs it: its definition, and its functions called as JavaScript calls them. */
class ExpoCalls<M : Module>(val module: M, val appContext: AppContext) {
  val definition = module.also { it.appContext = appContext }.definition()
  private val looper = shadowOf(Looper.getMainLooper())

  /** A Function's result, or "✗ CODE" when it throws a coded exception. */
  fun sync(name: String, vararg args: Any?): Any? =
    try {
      definition.functions.getValue(name).callSync(args.toList())
    } catch (e: CodedException) {
      "✗ ${e.code}"
    }

  /** Runs an AsyncFunction's body on its queue while the main looper turns; the promise's value, or "✗ CODE". */
  fun async(name: String, vararg args: Any?): CompletableFuture<Any?> {
    val settled = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) { settled.complete(value) }

      override fun reject(code: String, message: String?, cause: Throwable?) { settled.complete("✗ $code") }
    }
    val done = (definition.functions.getValue(name) as AsyncFunctionComponent).call(appContext, args.toList(), promise)
    while (!done.isDone) {
      looper.idle()
      Thread.sleep(1)
    }
    looper.idle()
    return settled
  }

  companion object {
    /** A mono 16-bit PCM WAV file of [samples] at [rate]. */
    fun wav(rate: Int, samples: ShortArray): File {
      val data = samples.size * 2
      val bytes = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data)
      samples.forEach { bytes.putShort(it) }
      return File.createTempFile("tone", ".wav").apply {
        deleteOnExit()
        writeBytes(bytes.array())
      }
    }
  }
}
