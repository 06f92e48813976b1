// Stand-in for expo-video's player (expo.modules.video.player.VideoPlayer): its state and the
// members the unnamed pieces call, under their short names. Events go to its listeners.
package expo.modules.video.player;

import expo.modules.video.enums.PlayerStatus;
import expo.modules.video.records.VideoSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import unnamed.PlayerEvent;
import unnamed.SourceHolder;
import unnamed.TrackSelectionState;
import unnamed.mg4;
import unnamed.qo2;
import unnamed.xe6;

public final class VideoPlayer {
    public static final mg4[] g0 = {new mg4("status"), new mg4("isPlaying"), new mg4("videoSource"),
            new mg4("volume"), new mg4("muted"), new mg4("playbackParameters")};

    public final qo2 C;
    /** Subtitle and audio track selections. */
    public final TrackSelectionState A = new TrackSelectionState();
    public final TrackSelectionState B = new TrackSelectionState();
    public final SourceHolder H = new SourceHolder(false);
    public final SourceHolder U = new SourceHolder(null);
    public final SourceHolder J;
    /** Duration in seconds, and whether the item is live. */
    public float Q;
    public boolean R;
    /** True from a new source until its source-loaded event is sent. */
    public boolean X = true;
    public List b0 = new ArrayList();
    public PlayerStatus status = PlayerStatus.IDLE;
    public xe6 error;
    public boolean muted;
    public float volume = 1f;
    public final List<Consumer<PlayerEvent>> listeners = new ArrayList<>();

    public VideoPlayer(qo2 player, VideoSource source) {
        this.C = player;
        this.J = new SourceHolder(source);
    }

    /** Sends an event to the listeners. */
    public void t0(PlayerEvent event) {
        for (Consumer<PlayerEvent> l : new ArrayList<>(listeners)) {
            l.accept(event);
        }
    }

    /** The status a playback state means: buffering loads, ready is ready, idle and ended are idle. */
    public static PlayerStatus h0(VideoPlayer player, int state) {
        return state == 2 ? PlayerStatus.LOADING : state == 3 ? PlayerStatus.READY_TO_PLAY : PlayerStatus.IDLE;
    }

    public static void i0(VideoPlayer player, PlayerStatus status, xe6 error) {
        player.status = status;
        player.error = error;
    }

    public boolean n0() {
        return muted;
    }

    public void v0(float volume) {
        this.volume = volume;
    }
}
