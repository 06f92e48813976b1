/*
 * Serves the module's shared MediaSession, read from UndertoneAudioModule.session, and registers
 * itself in UndertoneAudioModule.service while alive. A start with a session adds the session and
 * schedules a check two seconds later, which briefly enters and leaves the foreground if playback
 * is not ongoing. A start without a session does that at once and stops. Binding with ACTION_HOLD
 * returns a plain Binder, and removing the task keeps the service only while the player wants to
 * play a non-empty list.
 */
package expo.modules.undertoneaudio

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSession.ControllerInfo
import androidx.media3.session.MediaSessionService
import day.undertone.app.R
import unnamed.ChannelApi
import unnamed.ForegroundCompat
import unnamed.NotificationBuilder
import unnamed.NotificationChannels

class UndertonePlaybackService : MediaSessionService() {
    override fun onGetSession(controllerInfo: ControllerInfo): MediaSession? = UndertoneAudioModule.session

    override fun onBind(intent: Intent?): IBinder? {
        // The super call runs for every bind, so the session service's own bind handling still
        // happens when the hold binder is returned.
        val bound = super.onBind(intent)
        // 带 ACTION_HOLD 的绑定拿到的是 holdBinder
        return if (intent?.action == ACTION_HOLD) holdBinder else bound
    }

    override fun onCreate() {
        super.onCreate()
        UndertoneAudioModule.service = this
        // A session created before the service started is added here, so it does not have to wait
        // for onStartCommand.
        UndertoneAudioModule.session?.let(::attachSession)
    }

    override fun onDestroy() {
        main.removeCallbacks(foregroundCheck)
        UndertoneAudioModule.session?.takeIf(::isSessionAdded)?.let(::removeSession)
        // The identity check keeps a destroyed older instance from clearing a newer service that
        // has already registered.
        if (UndertoneAudioModule.service === this) UndertoneAudioModule.service = null
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        val session = UndertoneAudioModule.session
        if (session == null) {
            // 没有会话：先进一下前台再马上退出，然后停掉自己
            settleForeground()
            stopSelf(startId)
            return START_NOT_STICKY
        }
        attachSession(session)
        super.onStartCommand(intent, flags, startId)
        // Removing before posting leaves at most one pending check, so repeated starts push it
        // back to two seconds after the latest start.
        main.removeCallbacks(foregroundCheck)
        main.postDelayed(foregroundCheck, FOREGROUND_CHECK_MS)
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val session = UndertoneAudioModule.session
        // 还要播且列表不空就留着，否则收掉会话并停掉服务
        val player = session?.player
        // Example: paused with 3 items means playWhenReady is false, so the session is detached
        // and the service stops; playing with 0 items also stops.
        val stillPlaying = session != null && player != null && player.playWhenReady && player.mediaItemCount != 0
        if (!stillPlaying) {
            // Without a session there is nothing to remove, so only stopSelf runs.
            if (session != null) detachSession(session) else stopSelf()
        }
    }

    // 启动后过一会儿查一次：没在播就退出前台
    private val foregroundCheck = Runnable { if (!isPlaybackOngoing()) settleForeground() }

    /**
     * Holds no methods; it only gives ACTION_HOLD binders something to receive.
     */
    private val holdBinder = Binder()
    private val main = Handler(Looper.getMainLooper())

    fun attachSession(session: MediaSession) {
        // The isSessionAdded guard lets both onCreate and onStartCommand call this without adding
        // the same session twice.
        if (!isSessionAdded(session)) addSession(session)
    }

    fun detachSession(session: MediaSession) {
        if (isSessionAdded(session)) removeSession(session)
        stopSelf()
    }

    private fun settleNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            // On API 26 and up, the default channel is created only when missing, before the
            // notification references "default_channel_id".
            if (manager != null && NotificationChannels.getDefaultChannel(manager) == null) {
                val name = getString(R.string.default_notification_channel_name)
                ChannelApi.prepare()
                manager.createNotificationChannel(NotificationChannels.createDefaultChannel(name))
            }
        }
        return NotificationBuilder(this, "default_channel_id")
            .apply {
                notification.icon = R.drawable.media_session_service_notification_ic_music_note
                contentTitle = NotificationBuilder.limitLength(applicationInfo.loadLabel(packageManager))
                silent = true
            }.build()
    }

    private fun settleForeground() {
        // Any exception in the whole enter-and-leave sequence is logged at debug level and
        // swallowed, so callers continue, and onStartCommand still stops itself.
        try {
            val notification = settleNotification()
            // 进一下前台再立刻退出并撤掉通知
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.startForegroundOn34(this, notification)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundCompat.startForegroundOn29(this, notification)
            } else {
                startForeground(SETTLE_NOTIFICATION_ID, notification)
            }
            // STOP_FOREGROUND_REMOVE drops the notification along with the foreground state.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (exception: Exception) {
            Log.d(TAG, "[Undertone] 不用进前台：${exception.javaClass.simpleName}")
        }
    }

    companion object {
        const val ACTION_HOLD = "expo.modules.undertoneaudio.HOLD"
        private const val FOREGROUND_CHECK_MS = 2_000L
        private const val SETTLE_NOTIFICATION_ID = 1002
        private const val TAG = "UndertoneAudio"
    }
}
