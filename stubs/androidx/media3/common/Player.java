// Stand-in for Media3 (androidx.media3.common.Player): only the members the project calls.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    int COMMAND_SEEK_TO_PREVIOUS = 7;
    int COMMAND_SEEK_TO_NEXT = 9;

    /**
     * Only six callbacks here; Media3's Listener has many more, such as onEvents, which a listener
     * cannot override against this stub.
     */
    interface Listener {
        default void onDeviceVolumeChanged(int volume, boolean muted) {}

        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onPlayerError(PlaybackException error) {}

        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    int getMediaItemCount();

    void play();

    void pause();

    boolean getPlayWhenReady();

    int getPlaybackState();

    boolean isPlaying();

    void seekTo(long positionMs);

    void seekToNext();

    void seekToPrevious();

    long getCurrentPosition();

    MediaMetadata getMediaMetadata();

    boolean isCommandAvailable(int command);
}
