/*
 * Runs the whisper module's model management and transcription jobs through its Expo definition
 * under Robolectric. installed() mimics a finished download: it creates each spec file at its
 * listed length as a sparse file, plus a .verified marker. state() reads modelState, and await()
 * blocks up to 30 s for an async job, yielding "✗ CODE" on rejection. For transcription, the test
 * registers a generated WAV with a WhisperHost and captures progress events by replacing the app
 * context's event listener.
 */
package expo.modules.undertonewhisper

import WhisperHost
import expo.modules.ExpoCalls
import expo.modules.kotlin.AppContext
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs

/** The module's jobs, called through its definition as the host calls them. */
@RunWith(RobolectricTestRunner::class)
class UndertoneWhisperModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val calls = ExpoCalls(UndertoneWhisperModule(), AppContext(app))
  private val phone = WhisperHost()

  private fun sync(name: String, vararg args: Any?) = calls.sync(name, *args)

  /** The model as a finished download leaves it: its files at their sizes (sparse) and `.verified`. */
  private fun installed(id: String) {
    val spec = SherpaModels.spec(id)!!
    val dir = SherpaModels.dirOf(app, spec).apply { mkdirs() }
    // setLength makes sparse files, so the model takes almost no real disk space while sizes and
    // byte totals still see the full lengths.
    for (f in spec.files) RandomAccessFile(File(dir, f.name), "rw").use { it.setLength(f.bytes) }
    File(dir, ".verified").writeText("ok")
  }

  private fun state(model: String) = sync("modelState", model) as Map<*, *>

  /** The state once a settled download has cleared its flag (just after its promise settles). */
  private fun stateAfter(model: String): Any? {
    // Polls up to 200 × 10 ms = 2 s for the flag to clear, and returns "downloading" if it never
    // does.
    repeat(200) { if (state(model)["state"] != "downloading") return state(model)["state"]; Thread.sleep(10) }
    return "downloading"
  }

  private fun async(name: String, vararg args: Any?) = calls.async(name, *args)

  private fun await(name: String, vararg args: Any?) = async(name, *args).get(30, TimeUnit.SECONDS)

  @Test
  fun modelState() {
    // Bytes are Doubles, as JavaScript numbers arrive; a model with nothing on disk is "none" with
    // 0 bytes.
    assertEquals(mapOf("state" to "none", "bytes" to 0.0), state("whisper-large"))
    assertEquals(mapOf("state" to "none", "bytes" to 0.0), state("sensevoice"))
    installed("sensevoice")
    // Ready bytes are the sum of the spec file lengths, 239,549,737.
    assertEquals(mapOf("state" to "ready", "bytes" to 239_549_737.0), state("sensevoice"))
    // A leftover .part counts in the bytes; a file of the wrong size, or no .verified, is not ready.
    val dir = SherpaModels.dirOf(app, SherpaModels.spec("sensevoice")!!)
    File(dir, "tokens.txt.part").writeText("xyz")
    // The 3-byte .part file raises the total to 239,549,740, and the state stays ready.
    assertEquals(mapOf("state" to "ready", "bytes" to 239_549_740.0), state("sensevoice"))
    // Shrinking one file to 1 byte is enough to drop the state to none.
    RandomAccessFile(File(dir, "tokens.txt"), "rw").use { it.setLength(1) }
    assertEquals("none", state("sensevoice")["state"])
    installed("sensevoice")
    File(dir, ".verified").delete()
    assertEquals("none", state("sensevoice")["state"])
  }

  @Test
  fun deviceSupports() {
    val am = shadowOf(app.getSystemService(android.app.ActivityManager::class.java))
    // Sets only totalMem in the shadow's memory info; 8L shl 30 is 8 GiB and 2L shl 30 is 2 GiB.
    fun ram(bytes: Long) = am.setMemoryInfo(android.app.ActivityManager.MemoryInfo().apply { totalMem = bytes })
    ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
    ram(8L shl 30)
    // An x86_64-only device is refused even with 8 GiB; arm64-v8a with 8 GiB is accepted, but
    // arm64-v8a with 2 GiB is refused again.
    assertEquals(false, sync("deviceSupports", "sensevoice"))
    ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    assertEquals(true, sync("deviceSupports", "sensevoice"))
    ram(2L shl 30)
    assertEquals(false, sync("deviceSupports", "sensevoice"))
  }

  @Test
  fun downloadModel() {
    // whisper-large cannot be downloaded and is rejected with ERR_UNDERTONE_WHISPER_MODEL.
    assertEquals("✗ ERR_UNDERTONE_WHISPER_MODEL", await("downloadModel", "whisper-large"))
    ShadowStatFs.registerStats(app.filesDir, 1000, 1000, 1000) // 4 MB free: refused before any transfer
    assertEquals("✗ ERR_UNDERTONE_WHISPER_NO_SPACE", await("downloadModel", "sensevoice"))
    // After a refusal, the downloading flag clears and the state returns to none.
    assertEquals("none", stateAfter("sensevoice"))
    // The files on disk are hashed first (650 MB; empty, so they do not match): meanwhile it downloads.
    installed("parakeet")
    // Not awaited, so the second request below arrives while this one is still working.
    val first = async("downloadModel", "parakeet")
    // A second download of the same model is refused with BUSY while the first holds the
    // downloading state.
    assertEquals("✗ ERR_UNDERTONE_WHISPER_BUSY", await("downloadModel", "parakeet"))
    assertEquals("downloading", state("parakeet")["state"])
    // The free-space stats are still the small ones registered above, so the first job also ends
    // with NO_SPACE.
    assertEquals("✗ ERR_UNDERTONE_WHISPER_NO_SPACE", first.get(30, TimeUnit.SECONDS))
    assertEquals("none", stateAfter("parakeet"))
  }

  @Test
  fun deleteModel() {
    installed("sensevoice")
    // deleteModel resolves to null and leaves nothing on disk, so bytes are 0 again.
    assertEquals(null, await("deleteModel", "sensevoice"))
    assertEquals(mapOf("state" to "none", "bytes" to 0.0), state("sensevoice"))
  }

  @Test
  fun transcribe() {
    // 3 s at 16 kHz: a 440 Hz tone from 1 s to 2 s, silence around it.
    val wav = ExpoCalls.wav(16_000, ShortArray(48_000) { i -> if (i in 16_000 until 32_000) (9830 * sin(i * 440 * 2 * Math.PI / 16_000)).toInt().toShort() else 0 })
    // Before installation, transcribe is rejected with ERR_UNDERTONE_WHISPER_MODEL.
    assertEquals("✗ ERR_UNDERTONE_WHISPER_MODEL", await("transcribe", "a", "sensevoice", wav.path, "en"))
    installed("sensevoice")
    phone.register(wav.path)
    val progress = ArrayList<Any?>()
    // The listener records the fractions for job "a" and cancels job "b" on its first progress
    // event, which makes "b" reject with CANCELLED.
    calls.appContext.eventListener = { _, name, body ->
      if (name == "onProgress" && body!!["id"] == "a") progress.add(body["fraction"])
      if (name == "onProgress" && body!!["id"] == "b") sync("cancel", "b")
    }
    val result = await("transcribe", "a", "sensevoice", wav.path, "en") as Map<*, *>
    assertEquals(1.0, progress.last())
    assertTrue(progress.size > 2)
    assertEquals("en", result["language"])
    // Duration is reported in seconds: 48,000 / 16,000 = 3.0.
    assertEquals(3.0, result["duration"])
    val speech = result["speech"] as List<*>
    assertEquals(1, speech.size)
    val (start, end) = (speech[0] as List<*>).map { it as Double }
    // Speech bounds are in milliseconds and must bracket the tone at 1000–2000 ms, with 50 ms of
    // slack on the outer side.
    assertTrue("$speech", start in 950.0..1000.0 && end in 2000.0..2050.0)
    val timed = result["timed"] as List<*>
    // There are at least four timed entries, each with text "440hz" and each starting inside the
    // detected speech span.
    assertTrue("$timed", timed.size >= 4 && timed.all { (it as Map<*, *>)["text"] == "440hz" && it["start"] as Double in start..end })
    assertEquals("✗ ERR_UNDERTONE_WHISPER_CANCELLED", await("transcribe", "b", "sensevoice", wav.path, "en"))
    // A path that does not exist is rejected with ERR_UNDERTONE_WHISPER_TRANSCRIBE.
    assertEquals("✗ ERR_UNDERTONE_WHISPER_TRANSCRIBE", await("transcribe", "c", "sensevoice", "/no/such.wav", "en"))
  }
}
