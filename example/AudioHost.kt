// The phone's part for UndertoneAudio (see Example.kt): services created and run as the system
// runs them when the app binds or starts them, a media controller's commands to the session's
// player (a media button starting the service when there is no session to talk to), the task swiped
// away, and what the session and the playback service show.
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.view.KeyEvent
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import expo.modules.undertoneaudio.UndertoneAudioModule
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

class AudioHost(private val app: Application) {
  /** A running service: what binds it and whether it was started (and not stopped since). */
  class Running(val controller: ServiceController<out Service>) {
    val service: Service get() = controller.get()
    val bindings = LinkedHashMap<ServiceConnection, Intent>()
    var started = false
    var startId = 0
  }

  private val system = shadowOf(app)
  private val running = LinkedHashMap<ComponentName, Running>()
  private var last: Service? = null

  /**
   * Does what the system does after the app's calls: Robolectric records each bindService and
   * startService intent among the started services; a new bound connection tells a bind.
   */
  fun poll() {
    val bound = system.boundServiceConnections
    val fresh = bound.filter { conn -> running.values.none { conn in it.bindings } }.toMutableList()
    while (true) {
      val intent = system.nextStartedService ?: break
      val component = intent.component ?: continue
      if (component.packageName != app.packageName) continue
      val run = running.getOrPut(component) { create(component, intent) }
      if (fresh.isNotEmpty()) {
        val conn = fresh.removeAt(0)
        if (run.bindings.values.none { it.filterEquals(intent) }) run.service.onBind(intent)
        run.bindings[conn] = intent
      } else {
        run.started = true
        ReflectionHelpers.setField(shadowOf(run.service), "selfStopped", false)
        run.service.onStartCommand(intent, 0, ++run.startId)
      }
    }
    for ((component, run) in running.entries.toList()) {
      for ((conn, intent) in run.bindings.entries.toList()) {
        if (conn in bound) continue
        run.bindings.remove(conn)
        if (run.bindings.values.none { it.filterEquals(intent) }) run.service.onUnbind(intent)
      }
      if (run.started && shadowOf(run.service).isStoppedBySelf) run.started = false
      if (!run.started && run.bindings.isEmpty()) {
        running.remove(component)
        run.controller.destroy()
      }
    }
  }

  private fun create(component: ComponentName, intent: Intent): Running {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(component.className) as Class<Service>
    return Running(Robolectric.buildService(type, intent).create()).also { last = it.service }
  }

  private fun playback(): Running? = running.values.firstOrNull { it.service is MediaSessionService }

  /** `media play|pause|next|previous|seek MS`. */
  fun media(words: List<String>): String? {
    val session = (playback()?.service as? MediaSessionService)?.onGetSession(MediaSession.ControllerInfo("com.android.systemui"))
    if (session == null) {
      // No session to talk to: a media button starts the app's media service, as on the phone.
      val key = KEYS[words[0]] ?: return "media ${words[0]}: no session"
      val found = app.packageManager.queryIntentServices(Intent(MediaSessionService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
      val info = found.firstOrNull()?.serviceInfo ?: return "media: no media service"
      app.startForegroundService(
        Intent(Intent.ACTION_MEDIA_BUTTON).setClassName(info.packageName, info.name)
          .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, key)),
      )
      poll()
      return null
    }
    // A controller sends only the commands the session's player has available.
    val player = session.player
    when (words[0]) {
      "play" -> player.play()
      "pause" -> player.pause()
      "next" -> if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT)) player.seekToNext()
      "previous" -> if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)) player.seekToPrevious()
      "seek" -> player.seekTo(words[1].toLong())
      else -> return "? media ${words.joinToString(" ")}"
    }
    return null
  }

  /** `swipe`: the user swipes the app's task away. */
  fun swipe() {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: Intent()
    for (run in running.values.toList()) run.service.onTaskRemoved(launch)
    poll()
  }

  fun show(what: String): String = if (what == "session") session() else service()

  /** The session the app publishes (the one its service hands controllers). */
  private fun session(): String {
    val session = UndertoneAudioModule.session ?: return "session none"
    val player = session.player
    val data = player.mediaMetadata
    fun q(text: CharSequence?) = text?.let { JSONObject.quote(it.toString()) } ?: "null"
    return "session title=${q(data.title)} artist=${q(data.artist)} album=${q(data.albumTitle)} " +
      "state=${STATES[player.playbackState]} playWhenReady=${player.playWhenReady} position=${player.currentPosition}"
  }

  private fun service(): String {
    val run = playback()
    val service = run?.service ?: last
    val shadow = service?.let { shadowOf(it) } ?: return "service none"
    val notification = shadow.lastForegroundNotification
    val channel = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.joinToString(",") {
      "${it.id} ${JSONObject.quote(it.name.toString())}"
    }
    val state = when {
      run == null -> "service none (last one: " +
        (if (shadow.lastForegroundNotificationId != 0) "was in the foreground, " else "") +
        (if (shadow.isStoppedBySelf) "stopped itself" else "unbound") + ")"
      else -> "service running bound=${run.bindings.size} started=${run.started} " +
        "foreground=${notification != null && !shadow.isForegroundStopped} " +
        "sessions=${(service as MediaSessionService).sessions.size} stoppedItself=${shadow.isStoppedBySelf}"
    }
    val shown = notification?.takeIf { run != null && !shadow.isForegroundStopped }?.let {
      " notification title=${JSONObject.quote(it.extras.getCharSequence("android.title")?.toString() ?: "")} " +
        "icon=${app.resources.getResourceEntryName(it.smallIcon.resId)}"
    } ?: ""
    return "$state$shown channels=[$channel]"
  }

  companion object {
    private val KEYS = mapOf(
      "play" to KeyEvent.KEYCODE_MEDIA_PLAY, "pause" to KeyEvent.KEYCODE_MEDIA_PAUSE,
      "next" to KeyEvent.KEYCODE_MEDIA_NEXT, "previous" to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
    )
    private val STATES = mapOf(1 to "IDLE", 2 to "BUFFERING", 3 to "READY", 4 to "ENDED")
  }
}
