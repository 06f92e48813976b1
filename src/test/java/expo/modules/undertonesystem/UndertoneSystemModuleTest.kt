/*
 * Calls the system module's Expo functions against a real Activity under Robolectric: memory,
 * haptics, translation, Japanese keyboard detection and hints, and file sharing. call() dispatches
 * through the module definition as JavaScript does. It picks the sync or async path by the
 * function's component type, so each assertion sees the value JavaScript would get, or "✗ CODE"
 * for a rejected async call. HostShadows classes are enabled for the whole class or for a single
 * test where a test needs them.
 */
package expo.modules.undertonesystem

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.os.LocaleList
import android.view.HapticFeedbackConstants
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import expo.modules.ExpoCalls
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.AsyncFunctionComponent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostShadows.Ime::class])
class UndertoneSystemModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * setup() moves the activity far enough to have a window and decor view, which the haptics and
   * focus tests use.
   */
  private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * The AppContext carries both the application and this activity, so functions that need a view
   * or window have one.
   */
  private val calls = ExpoCalls(UndertoneSystemModule(), AppContext(app, activity))

  /** Calls a function as JavaScript does: a Function's result or an AsyncFunction's settled value ("✗ CODE" when refused). */
  private fun call(name: String, vararg args: Any?): Any? =
    if (calls.definition.functions.getValue(name) is AsyncFunctionComponent) calls.async(name, *args).getNow("unsettled") else calls.sync(name, *args)

  @Test
  @Config(shadows = [HostShadows.Memory::class])
  fun memoryFootprintIsThePssInBytes() {
    // With the Memory shadow, the result is a Double number of bytes and a whole multiple of 1024.
    val bytes = call("memoryFootprint") as Double
    assertTrue(bytes > 0 && bytes % 1024.0 == 0.0)
  }

  @Test
  fun memoryFootprintWithoutPssThrows() {
    // Without that shadow, the promise is rejected with ERR_MEMORY_FOOTPRINT instead of resolving
    // to a number.
    assertEquals("✗ ERR_MEMORY_FOOTPRINT", call("memoryFootprint"))
  }

  @Test
  fun simulateMemoryWarningReachesTheApplication() {
    // -1 is not a trim level, so it tells "callback never ran" apart from any level that is
    // delivered.
    var level = -1
    app.registerComponentCallbacks(object : ComponentCallbacks2 {
      override fun onTrimMemory(l: Int) { level = l }
      override fun onConfigurationChanged(c: Configuration) = Unit
      override fun onLowMemory() = Unit
    })
    call("simulateMemoryWarning")
    // Asserted straight after the call, with no idle, so the callback has already run by the time
    // the call returns.
    assertEquals(ComponentCallbacks2.TRIM_MEMORY_COMPLETE, level)
  }

  @Test
  fun impactsGiveHapticFeedbackOnTheActivity() {
    val view = shadowOf(activity.window.decorView)
    call("impactLight")
    // The haptic is posted to the main thread, so the looper must idle before the decor view
    // records it.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(HapticFeedbackConstants.CONTEXT_CLICK, view.lastHapticFeedbackPerformed())
    call("impactError")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(HapticFeedbackConstants.REJECT, view.lastHapticFeedbackPerformed())
  }

  @Test
  fun noSystemTranslation() {
    // With no system translation, translate rejects, the status is "unsupported" and
    // prepareTranslation resolves to false.
    assertEquals("✗ ERR_TRANSLATION_UNAVAILABLE", call("translate", listOf("hi"), "en", "ja"))
    assertEquals("unsupported", call("translationStatus", "en", "ja"))
    assertEquals(false, call("prepareTranslation", "en", "ja"))
  }

  @Test
  fun japaneseKeyboardByIdOrSubtype() {
    // enabled() adds to this shared list and republishes all of it, so each check sees every IME
    // added since the last clear.
    val imes = ArrayList<android.view.inputmethod.InputMethodInfo>()
    val manager = shadowOf(app.getSystemService(InputMethodManager::class.java))
    fun enabled(id: String, lang: String): Any? {
      imes.add(HostIme.info(id, "$id.Ime", lang))
      manager.setEnabledInputMethodInfoList(imes)
      return call("hasJapaneseKeyboard")
    }
    // No IMEs and an en-US keyboard give false; a keyboard with no language is recognised by its
    // id alone, and after the clear a ja-JP subtype alone is enough.
    assertEquals(false, call("hasJapaneseKeyboard"))
    assertEquals(false, enabled("com.example.latin", "en-US"))
    assertEquals(true, enabled("org.Mozc.android", ""))
    imes.clear()
    assertEquals(true, enabled("com.example.kana", "ja-JP"))
  }

  @Test
  fun preferJapaneseKeyboardHintsFocusedFields() {
    val content = FrameLayout(activity).also(activity::setContentView)
    // the field is a view: it is to be touched on the main thread only
    var hintedOn: Thread? = null
    // The override records which thread sets the hint, so the test can check it was the main
    // thread.
    val first = object : EditText(activity) {
      override fun setImeHintLocales(hintLocales: LocaleList?) {
        hintedOn = Thread.currentThread()
        super.setImeHintLocales(hintLocales)
      }
    }.also(content::addView)
    val later = EditText(activity).also(content::addView)
    first.requestFocus()
    // Both requestFocus and the shadow's current focus are set, so the module finds this field as
    // the focused one.
    shadowOf(activity).setCurrentFocus(first)
    call("preferJapaneseKeyboard", true)
    assertEquals(LocaleList.forLanguageTags("ja-JP"), first.imeHintLocales)
    assertEquals(Looper.getMainLooper().thread, hintedOn)
    // The later field gets the hint just by gaining focus, with no new call, so the preference
    // also applies to fields focused afterwards.
    later.requestFocus()
    assertEquals(LocaleList.forLanguageTags("ja-JP"), later.imeHintLocales)
    shadowOf(activity).setCurrentFocus(later)
    call("preferJapaneseKeyboard", false)
    // Passing false clears the hint on the focused field back to null.
    assertEquals(null, later.imeHintLocales)
  }

  @Test
  fun shareFileSendsAppFilesWithAGuessedType() {
    // Writes a one-byte file and calls shareFile. It returns the inner intent wrapped in the
    // started chooser through EXTRA_INTENT, or null when the call is refused.
    fun shared(file: File, mime: String? = null): Intent? {
      file.parentFile?.mkdirs()
      file.writeText("x")
      if (call("shareFile", file.path, mime) != true) return null
      return shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
    }
    val text = shared(File(app.cacheDir, "notes.txt"))!!
    // With no mime given, the type is guessed from the extension, and the stream is a content Uri
    // from the app's file provider under cache/.
    assertEquals("text/plain", text.type)
    assertEquals(
      Uri.parse("content://day.undertone.app.undertone.fileprovider/cache/notes.txt"),
      text.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java),
    )
    // The extension is matched without regard to case, and a subdirectory of filesDir is accepted.
    assertEquals("image/png", shared(File(app.filesDir, "a/cover.PNG"))!!.type)
    assertEquals("*/*", shared(File(app.filesDir, "episode.mp3"))!!.type)
    assertEquals("audio/mpeg", shared(File(app.filesDir, "episode.mp3"), "audio/mpeg")!!.type)
  }

  @Test
  fun shareFileRefusesOtherPaths() {
    // This directory's path starts with the cache path as a string but is a different directory,
    // so a plain prefix test would accept it.
    val sibling = File(app.cacheDir.path + "2", "x.txt").apply { parentFile!!.mkdirs(); writeText("x") }
    val outside = File(app.dataDir, "x.txt").apply { writeText("x") }
    // Refused in turn: an empty path, the sibling directory, dataDir outside the shared
    // directories, a ".." escape from cache, and a file that does not exist; each path is used as
    // the assertion message.
    for (path in listOf("", sibling.path, outside.path, app.cacheDir.path + "/../x.txt", File(app.cacheDir, "none.txt").path)) {
      assertEquals(path, false, call("shareFile", path))
    }
  }
}
