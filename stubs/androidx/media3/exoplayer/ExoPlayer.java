// Stand-in for Media3 (androidx.media3.exoplayer.ExoPlayer): the player interface and its Builder.
// The player built is ExoPlayerImpl: a plain player with a position clock and no sound.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

public interface ExoPlayer extends Player {
    void setMediaItem(MediaItem mediaItem);

    void prepare();

    /** The length in ms, or C.TIME_UNSET while unknown. */
    long getDuration();

    void setPlaybackSpeed(float speed);

    float getVolume();

    void setVolume(float volume);

    void release();

    /** A message sent to target when playback reaches the message's position. */
    PlayerMessage createMessage(PlayerMessage.Target target);

    /** The settings the stand-in has no use for (sources, audio focus, wake mode) are taken and left. */
    final class Builder {
        final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
            return this;
        }

        public Builder setSeekParameters(SeekParameters seekParameters) {
            return this;
        }

        public Builder setWakeMode(int wakeMode) {
            return this;
        }

        /** The player lives on the building thread's looper, or the main one when it has none. */
        public ExoPlayer build() {
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            return new ExoPlayerImpl(this, looper);
        }
    }
}
