/*
 * Drives the home-screen lyrics board widget and the floating lyrics window through the module's
 * Expo functions, under Robolectric. AudioBed supplies the application, the module calls and a
 * recorded list of events sent to JavaScript. A test first loads an episode with episode(), then
 * calls functions such as seekToCue or setFloating. It reads back what a user would see: board()
 * returns the widget's header and visible lines, overlay() returns the floating window's texts,
 * and cover() returns the cover bitmap. Updates arrive asynchronously, so checks poll with
 * until(), which sleeps briefly and advances the main looper.
 */
package expo.modules.undertoneaudio

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import day.undertone.app.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** A10 (the home-screen widget) and A11 (floating lyrics) through the module as Expo calls it. */
@RunWith(RobolectricTestRunner::class)
class SurfacesTest {
  private val bed = AudioBed()
  private val app = bed.app
  /**
   * The shadow AppWidgetManager can create a widget instance and inflate its latest RemoteViews
   * through getViewFor.
   */
  private val launcher = shadowOf(AppWidgetManager.getInstance(app))
  /**
   * board(), cover() and tap() each re-inflate the view for this id, so they always see the most
   * recent widget update.
   */
  private val widget = launcher.createWidget(LyricsBoardReceiver::class.java, R.layout.lyrics_board)

  /**
   * Each test instance has its own bed and widget; the first test also destroys the bed itself
   * partway through.
   */
  @After
  fun destroy() = bed.destroy()

  @Test
  fun widgetShowsTheBoardAndItsButtonsActThroughTheModule() {
    // Seeking to cue 1 of 3 puts the marker on the middle line; the third header entry is the
    // playback-state text.
    episode(3)
    call("seekToCue", 1)
    until { board().lines.size == 3 && board().lines[1].startsWith("▶") }
    assertEquals(listOf("Episode", "Show", "已暂停"), board().head)
    assertEquals(listOf("t0\ns0", "▶ t1\ns1", "t2\ns2"), board().lines)
    // A widget button changes the board's state text and also reaches JavaScript as
    // onRemoteCommand with command "play".
    tap(R.id.board_play)
    until { board().head[2] == "播放中" }
    assertTrue(bed.named("onRemoteCommand").contains(mapOf("command" to "play")))
    tap(R.id.board_next)
    until { board().lines[2].startsWith("▶") }
    // Destroyed, the board is stopped and a tap does nothing.
    bed.destroy()
    // Clearing first means the empty-events check below covers only the tap made after destroy.
    bed.events.clear()
    tap(R.id.board_pause)
    assertEquals(listOf("没有在放", "", "已停止"), board().head)
    assertEquals(emptyList<Any>(), bed.events)
  }

  @Test
  fun boardGetsTwoCuesBeforeAndFourAfterTheCurrentOneMarked() {
    episode(12)
    // No cue yet (index -1): the first five, none marked.
    assertEquals((0..4).map { "t$it\ns$it" }, board().lines)
    // The window runs from index-2 to index+4, clipped to the cues: index 5 gives 3..9, index 10
    // gives 8..14 clipped to 8..11, and index 0 gives 0..4.
    for ((index, shown) in listOf(0 to 0..4, 5 to 3..9, 10 to 8..11)) {
      call("seekToCue", index)
      // The seek updates the board asynchronously, so wait for the marked line before comparing
      // the whole list.
      until { board().lines.any { it.startsWith("▶ t$index\n") } }
      assertEquals(shown.map { if (it == index) "▶ t$it\ns$it" else "t$it\ns$it" }, board().lines)
    }
  }

  @Test
  fun floatingAsksForThePermissionThenShowsTheCueOnceTheUserLeaves() {
    // Without the overlay permission, the call returns on=false, opens the system permission
    // screen and emits no onFloatingChange.
    assertEquals(false, (call("setFloating", true) as Map<*, *>)["on"])
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    assertTrue(bed.named("onFloatingChange").isEmpty())
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, (call("setFloating", true) as Map<*, *>)["on"])
    assertEquals(listOf(mapOf("on" to true, "enabled" to true, "permission" to true)), bed.named("onFloatingChange"))
    episode(3)
    call("seekToCue", 1)
    until { board().lines.size == 3 && board().lines[1].startsWith("▶") }
    // Even with a current cue, the window stays hidden while the activity is in front.
    assertEquals(null, overlay())
    // The host invokes this hook when the user leaves the activity; idle() runs the window work it
    // posts.
    bed.definition.onUserLeavesActivity!!()
    idle()
    assertEquals(listOf("t1", "s1"), overlay())
    call("seekToCue", 2)
    until { overlay() == listOf("t2", "s2") }
    // Turning floating off removes the overlay window.
    call("setFloating", false)
    idle()
    assertEquals(null, overlay())
  }

  @Test
  fun coverLoadsOffTheMainThreadAndOneThatCannotBeLoadedLeavesThePlaceholder() {
    val png = File.createTempFile("cover", ".png")
    // An 8×6 PNG whose width later shows that the decoded file, not the placeholder, reached the
    // widget.
    png.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    episode(3, "file://" + png.path)
    until { cover() != null }
    assertEquals(8, cover()!!.width)
    // A missing file gets a fixed sleep so the background load can fail, then an idle so any
    // posted update is applied.
    episode(3, "file:///no/such/cover.png")
    Thread.sleep(100)
    idle()
    assertEquals(null, cover())
  }

  /** The loaded cover, or null for the placeholder (the drawable resource). */
  private fun cover() = launcher.getViewFor(widget).findViewById<ImageView>(R.id.board_cover)!!.drawable.let { drawable ->
    (drawable as? BitmapDrawable)?.bitmap?.takeIf { shadowOf(drawable).createdFromResId != R.drawable.lyrics_board_cover }
  }

  /** Loads a 5 s WAV with [count] cues 400 ms apart, titled t0…, with sub lines s0…. */
  private fun episode(count: Int, cover: String = "") {
    // The cue starts are 0, 400, 800 … ms, so with 12 cues the last one, at 4400 ms, still falls
    // inside the 5 s file; a null result from the load means it succeeded.
    val load = bed.load(AudioBed.wav(5000), *IntArray(count) { it * 400 })
    until { load.isDone }
    assertEquals(null, load.get())
    // cueTitles supplies the first line of each board entry and setCueSubs the second, which gives
    // entries such as "t1\ns1".
    call(
      "setNowPlaying",
      mapOf("title" to "Episode", "show" to "Show", "artist" to "", "artworkUrl" to cover, "cueTitles" to (0 until count).map { "t$it" }),
    )
    call("setCueSubs", (0 until count).map { "s$it" })
  }

  private fun call(name: String, vararg args: Any?) = bed.call(name, *args)

  /**
   * Runs everything queued on the paused main looper up to the current clock.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Polls for up to 5 s of wall time. Each round sleeps 5 ms so background threads progress, then
   * advances the main looper 5 ms so posted and delayed tasks run. It fails with "timed out" once
   * the deadline passes.
   */
  private fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
      assertTrue("timed out", System.currentTimeMillis() < end)
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5))
    }
  }

  private fun tap(id: Int) {
    // performClick on the inflated widget view fires its pending intent; the idle that follows
    // lets the module handle it.
    launcher.getViewFor(widget).findViewById<View>(id)!!.performClick()
    idle()
  }

  private class Board(val head: List<String>, val lines: List<String>)

  /**
   * The lines come from LINE_IDS in order, keeping only visible slots, so 3 cues give 3 lines and
   * the unused slots are skipped.
   */
  private fun board(): Board {
    val root = launcher.getViewFor(widget)
    fun text(id: Int) = root.findViewById<TextView>(id)!!.text.toString()
    return Board(
      listOf(text(R.id.board_title), text(R.id.board_show), text(R.id.board_state)),
      LyricsBoard.LINE_IDS.filter { root.findViewById<View>(it)!!.visibility == View.VISIBLE }.map(::text),
    )
  }

  /** The floating window's texts, or null when none is shown. */
  private fun overlay(): List<String>? {
    // Looks for a window added with type TYPE_APPLICATION_OVERLAY and reads every child as a
    // TextView, in child order.
    val views = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    val window = views.firstOrNull {
      (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } as? android.view.ViewGroup ?: return null
    return (0 until window.childCount).map { (window.getChildAt(it) as TextView).text.toString() }
  }
}
