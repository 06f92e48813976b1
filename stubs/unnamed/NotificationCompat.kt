// Stands in for AndroidX core's / Media3's notification and foreground helpers that
// UndertonePlaybackService names (NotificationBuilder, ChannelApi, NotificationChannels,
// ForegroundCompat), on the platform's own Notification.Builder, NotificationChannel and
// Service.startForeground.
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo

/** A notification builder whose fields are set directly; build() makes the platform's Notification. */
class NotificationBuilder(
    private val context: Context,
    private val channelId: String,
) {
    /** Holds the plain fields (icon) the caller sets before build(). */
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var silent = false

    fun build(): Notification =
        Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setSilent(silent)
            .build()

    companion object {
        private const val MAX_LENGTH = 5 * 1024

        /** Cuts a text longer than a notification keeps. */
        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text
    }
}

/** The channel API's entry: on the platform's own classes there is nothing to load first. */
object ChannelApi {
    fun prepare() = Unit
}

/** The default notification channel. */
object NotificationChannels {
    const val DEFAULT_CHANNEL_ID = "default_channel_id"

    fun getDefaultChannel(manager: NotificationManager): NotificationChannel? =
        manager.getNotificationChannel(DEFAULT_CHANNEL_ID)

    fun createDefaultChannel(name: CharSequence): NotificationChannel =
        NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)
}

/** Enters the foreground as a media-playback service. */
object ForegroundCompat {
    const val NOTIFICATION_ID = 1001

    fun startForegroundOn34(service: Service, notification: Notification) =
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)

    fun startForegroundOn29(service: Service, notification: Notification) =
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
}
