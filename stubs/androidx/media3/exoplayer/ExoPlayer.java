// Stand-in for Media3 (androidx.media3.exoplayer.ExoPlayer): the player interface and its Builder.
// The player built is ExoPlayerImpl: a plain player with a position clock and no sound.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

public interface ExoPlayer extends Player {
    /** A message sent to target when playback reaches the message's position. */
    PlayerMessage createMessage(PlayerMessage.Target target);

    final class Builder {
        final Context context;
        DefaultMediaSourceFactory mediaSourceFactory;
        AudioAttributes audioAttributes;
        boolean handleAudioFocus;
        boolean handleAudioBecomingNoisy;
        SeekParameters seekParameters = SeekParameters.DEFAULT;
        int wakeMode = C.WAKE_MODE_NONE;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            this.audioAttributes = audioAttributes;
            this.handleAudioFocus = handleAudioFocus;
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
            this.handleAudioBecomingNoisy = handleAudioBecomingNoisy;
            return this;
        }

        public Builder setSeekParameters(SeekParameters seekParameters) {
            this.seekParameters = seekParameters;
            return this;
        }

        public Builder setWakeMode(int wakeMode) {
            this.wakeMode = wakeMode;
            return this;
        }

        /** The player lives on the building thread's looper, or the main one when it has none. */
        public ExoPlayer build() {
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            return new ExoPlayerImpl(this, looper);
        }
    }
}
