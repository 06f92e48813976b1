// Stand-in for Media3 (androidx.media3.session.MediaSessionService): a service that holds sessions,
// is in the foreground with a media notification while one of their players plays, and hands media
// button presses to the session that onGetSession gives.
package androidx.media3.session;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.KeyEvent;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import java.util.ArrayList;
import java.util.List;
import unnamed.ForegroundCompat;
import unnamed.NotificationChannels;

public abstract class MediaSessionService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService";

    private final List<MediaSession> sessions = new ArrayList<>();
    private boolean foreground;

    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    public void addSession(MediaSession session) {
        if (sessions.contains(session)) return;
        sessions.add(session);
        session.setOnChange(this::update);
        update();
    }

    public void removeSession(MediaSession session) {
        if (!sessions.remove(session)) return;
        session.setOnChange(null);
        update();
    }

    public boolean isSessionAdded(MediaSession session) {
        return sessions.contains(session);
    }

    public List<MediaSession> getSessions() {
        return new ArrayList<>(sessions);
    }

    /** Whether a session's player is playing or about to (buffering with play requested). */
    public boolean isPlaybackOngoing() {
        for (MediaSession session : sessions) {
            Player player = session.getPlayer();
            int state = player.getPlaybackState();
            if (player.getPlayWhenReady() && (state == Player.STATE_READY || state == Player.STATE_BUFFERING)) return true;
        }
        return false;
    }

    /** Controllers' binding is not part of this stand-in. */
    @Override
    public IBinder onBind(Intent intent) {
        // Gives no binder, so no controller can connect; Media3's service returns a binder here
        // through which controllers reach its sessions.
        return null;
    }

    /** A media button press goes to the session's player, as a controller's command would. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KeyEvent key = intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())
            ? null
            : intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
        MediaSession session = key == null || key.getAction() != KeyEvent.ACTION_DOWN
            ? null
            : onGetSession(new MediaSession.ControllerInfo("android"));
        if (session != null) {
            Player player = session.getPlayer();
            switch (key.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY: player.play(); break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE: player.pause(); break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (player.getPlayWhenReady()) player.pause(); else player.play();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT)) player.seekToNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)) player.seekToPrevious();
                    break;
                default: break;
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        for (MediaSession session : sessions) session.setOnChange(null);
        sessions.clear();
        update();
        super.onDestroy();
    }

    /** In the foreground while playing; paused, the notification stays but the service leaves it. */
    private void update() {
        if (isPlaybackOngoing()) {
            ForegroundCompat.INSTANCE.startForegroundOn34(this, notification());
            foreground = true;
        } else if (foreground) {
            stopForeground(sessions.isEmpty() ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
            foreground = false;
        }
    }

    /**
     * Builds a plain notification showing the title and artist of the first session's item, with
     * no buttons; Media3 builds its media notification through its notification provider, with
     * playback control buttons.
     */
    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (NotificationChannels.INSTANCE.getDefaultChannel(manager) == null) {
            int name = getResources().getIdentifier("default_notification_channel_name", "string", getPackageName());
            manager.createNotificationChannel(
                NotificationChannels.INSTANCE.createDefaultChannel(name == 0 ? "Now playing" : getString(name)));
        }
        int icon = getResources().getIdentifier("media_session_service_notification_ic_music_note", "drawable", getPackageName());
        MediaMetadata metadata = sessions.get(0).getPlayer().getMediaMetadata();
        return new Notification.Builder(this, NotificationChannels.DEFAULT_CHANNEL_ID)
            .setSmallIcon(icon == 0 ? android.R.drawable.ic_media_play : icon)
            .setContentTitle(metadata.title)
            .setContentText(metadata.artist)
            .setOngoing(true)
            .build();
    }
}
