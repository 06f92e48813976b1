// Stand-in for Media3 (androidx.media3.session.MediaSession): a session holding its player.
// Controllers act on the player it holds; its service is told when that player's state changes.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

public class MediaSession {
    /** Who sends commands to the session: a controller's package. */
    public static final class ControllerInfo {
        private final String packageName;

        public ControllerInfo(String packageName) {
            this.packageName = packageName;
        }
    }

    private final PendingIntent sessionActivity;
    private Player player;
    private Runnable onChange;
    private final Player.Listener watcher = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int playbackState) { changed(); }

        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { changed(); }

        @Override public void onIsPlayingChanged(boolean isPlaying) { changed(); }

        @Override public void onMediaMetadataChanged(MediaMetadata mediaMetadata) { changed(); }
    };

    private MediaSession(Builder builder) {
        sessionActivity = builder.sessionActivity;
        player = builder.player;
        player.addListener(watcher);
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Unlike Media3, this stub does not require the new player to use the previous player's
     * application looper.
     */
    public void setPlayer(Player player) {
        if (player == this.player) return;
        this.player.removeListener(watcher);
        this.player = player;
        player.addListener(watcher);
        changed();
    }

    public void release() {
        player.removeListener(watcher);
        onChange = null;
    }

    /** Set by the service hosting the session. */
    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    private void changed() {
        Runnable callback = onChange;
        if (callback != null) callback.run();
    }

    public static final class Builder {
        private final Player player;
        private PendingIntent sessionActivity;

        public Builder(Context context, Player player) {
            this.player = player;
        }

        /**
         * Ignores the id; in Media3, building a second live session with the same id throws.
         */
        public Builder setId(String id) {
            return this;
        }

        public Builder setSessionActivity(PendingIntent sessionActivity) {
            this.sessionActivity = sessionActivity;
            return this;
        }

        public MediaSession build() {
            return new MediaSession(this);
        }
    }
}
