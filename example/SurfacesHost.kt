// The phone's part for the home-screen widget and the floating lyrics window (see Example.kt):
// the launcher with the widget placed on it, a tap on one of its parts, and what both show.
import android.app.Application
import android.appwidget.AppWidgetManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import day.undertone.app.R
import java.io.OutputStream
import java.io.PrintStream
import expo.modules.undertoneaudio.LyricsBoardReceiver
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

class SurfacesHost(private val app: Application) {
  private val launcher = shadowOf(AppWidgetManager.getInstance(app))

  /** The widget placed on the launcher (the system then asks its provider for an update). */
  private val widget = launcher.createWidget(LyricsBoardReceiver::class.java, R.layout.lyrics_board)

  /** `widget play|pause|next|prev|line N`: a tap on that part of the placed widget. */
  fun tap(words: List<String>): String? {
    val name = if (words[0] == "line") "board_line${words.getOrElse(1) { "0" }}" else "board_${words[0]}"
    val id = app.resources.getIdentifier(name, "id", app.packageName)
    val view = launcher.getViewFor(widget).findViewById<View>(id) ?: return "? widget ${words.joinToString(" ")}"
    // Robolectric writes every broadcast it sends to stderr; the tap's is kept off the output.
    val err = System.err
    System.setErr(PrintStream(OutputStream.nullOutputStream()))
    try {
      view.performClick()
    } finally {
      System.setErr(err)
    }
    return null
  }

  fun show(what: String): String = if (what == "widget") widget() else overlay()

  private fun widget(): String {
    val root = launcher.getViewFor(widget)
    fun text(id: Int) = JSONObject.quote(root.findViewById<TextView>(id)!!.text.toString())
    val lines = ids("board_line", 7).map { root.findViewById<TextView>(it)!! }
      .filter { it.visibility == View.VISIBLE }.joinToString(", ", "[", "]") { JSONObject.quote(it.text.toString()) }
    val drawable = root.findViewById<ImageView>(R.id.board_cover)!!.drawable
    // The placeholder is the drawable resource; a loaded cover is a bitmap of its own.
    val cover = (drawable as? BitmapDrawable)?.bitmap?.takeIf { shadowOf(drawable).createdFromResId != R.drawable.lyrics_board_cover }
    return "widget title=${text(R.id.board_title)} show=${text(R.id.board_show)} state=${text(R.id.board_state)} " +
      "lines=$lines cover=" + (cover?.let { "image ${it.width}x${it.height}" } ?: "placeholder")
  }

  /** The texts of the floating window (an application overlay), or none. */
  private fun overlay(): String {
    val manager = app.getSystemService(WindowManager::class.java)
    val window = Shadow.extract<ShadowWindowManagerImpl>(manager).views.firstOrNull {
      (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } ?: return "overlay none"
    return "overlay " + texts(window).joinToString(" | ") { JSONObject.quote(it) }
  }

  private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  private fun ids(prefix: String, count: Int) = (0 until count).map { app.resources.getIdentifier("$prefix$it", "id", app.packageName) }
}
