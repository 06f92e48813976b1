/*
 * Relays playback callbacks to one VideoPlayer, updating its fields and dispatching typed events
 * through t0. Several handlers follow one pattern: snapshot the track state held in A and B,
 * dispatch an event, read that state again, then emit change events carrying both current and
 * previous values. onTracksChanged also rebuilds the player's list of distinct video tracks in b0
 * from the track groups. When the manifest is an ho3, each of those tracks gets a segment Uri from
 * it. Q and R are refreshed from the engine, or reset to 0 and false, as playback, media item and
 * error state change.
 */
package unnamed;

import android.net.Uri;

import androidx.media3.common.Player;

import expo.modules.video.enums.PlayerStatus;
import expo.modules.video.player.VideoPlayer;
import expo.modules.video.records.AudioTrack;
import expo.modules.video.records.SubtitleTrack;
import expo.modules.video.records.VideoRange;
import expo.modules.video.records.VideoSize;
import expo.modules.video.records.VideoSource;
import expo.modules.video.records.VideoTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class VideoPlayerListener implements lf6 {
    public final VideoPlayer player;

    public VideoPlayerListener(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        VideoPlayer videoPlayer = this.player;
        videoPlayer.H.a(VideoPlayer.g0[1], Boolean.valueOf(isPlaying));
    }

    @Override
    public final void onMediaItemTransition(z95 mediaItem, int reason) {
        VideoPlayer videoPlayer = this.player;
        // Reason 0 dispatches a PlayerEvent and leaves Q and R as they are; any other reason
        // clears Q to 0 and R to false. A.z(false) runs in both cases.
        if (reason == 0) {
            videoPlayer.t0(new PlayerEvent());
        } else {
            videoPlayer.Q = 0.0f;
            videoPlayer.R = false;
        }
        videoPlayer.A.z(false);
    }

    @Override
    public final void onPlaybackParametersChanged(ze6 parameters) {
        // getClass() here only forces a NullPointerException for a null argument before the value
        // is stored through U.a with g0 entry 5.
        parameters.getClass();
        VideoPlayer videoPlayer = this.player;
        videoPlayer.U.a(VideoPlayer.g0[5], parameters);
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        VideoPlayer videoPlayer = this.player;
        qo2 playerEngine = videoPlayer.C;
        switch (playbackState) {
            case Player.STATE_IDLE:
                // In the idle state B() is called first and s0.f is read afterwards. A non-null
                // value there returns early, so no status is derived by this handler.
                playerEngine.B();
                xe6 playerError = playerEngine.s0.f;
                if (playerError != null) {
                    return;
                }
                break;
            case Player.STATE_BUFFERING:
                break;

            case Player.STATE_READY:
                // The duration is divided by 1000, so a duration of 90500 gives Q = 90.5. R takes
                // the live flag at the same moment.
                videoPlayer.Q = ((float) playerEngine.getDuration()) / 1000.0f;
                videoPlayer.R = playerEngine.isCurrentMediaItemLive();
                break;

        }
        // Buffering, ended and any unlisted state reach this point without changing Q or R; idle
        // reaches it only when s0.f is null.
        PlayerStatus status = VideoPlayer.h0(videoPlayer, playbackState);
        VideoPlayer.i0(videoPlayer, status, null);
    }

    @Override
    public final void onPlayerErrorChanged(xe6 error) {
        VideoPlayer videoPlayer = this.player;
        // A non-null error resets Q and R and forces ERROR with the error attached. A null error
        // instead recomputes the status from the engine's current playback state.
        if (error != null) {
            videoPlayer.Q = 0.0f;
            videoPlayer.R = false;
            VideoPlayer.i0(videoPlayer, PlayerStatus.ERROR, error);
            return;
        }
        PlayerStatus status = VideoPlayer.h0(videoPlayer, videoPlayer.C.getPlaybackState());
        VideoPlayer.i0(videoPlayer, status, null);
    }

    @Override
    public final void onTrackSelectionParametersChanged(u89 parameters) {
        parameters.getClass();
        VideoPlayer videoPlayer = this.player;
        TrackSelectionState subtitleSelection = videoPlayer.A;
        // The subtitle and audio selections are captured before TrackParametersChangedEvent is
        // dispatched and read again after it. Both change events are sent afterwards without
        // comparing old and new values.
        SubtitleTrack previousSubtitleTrack = sl8.a(subtitleSelection.x);
        TrackSelectionState audioSelection = videoPlayer.B;
        AudioTrack previousAudioTrack = y30.a(audioSelection.x);
        videoPlayer.t0(new TrackParametersChangedEvent(parameters));
        SubtitleTrack currentSubtitleTrack = sl8.a(subtitleSelection.x);
        AudioTrack currentAudioTrack = y30.a(audioSelection.x);
        videoPlayer.t0(new SubtitleTrackChangedEvent(currentSubtitleTrack, previousSubtitleTrack));
        videoPlayer.t0(new AudioTrackChangedEvent(currentAudioTrack, previousAudioTrack));
    }

    @Override
    public final void onTracksChanged(d99 tracks) {
        tracks.getClass();
        VideoPlayer videoPlayer = this.player;
        TrackSelectionState subtitleSelection = videoPlayer.A;
        // Copies are needed because currentVideoTracks and currentAudioTracks below are the live
        // A.z and B.z lists themselves. Without these copies, the comparisons at the end would
        // always see equal contents.
        ArrayList previousVideoTracks = new ArrayList(subtitleSelection.z);
        TrackSelectionState audioSelection = videoPlayer.B;
        ArrayList previousAudioTracks = new ArrayList(audioSelection.z);
        SubtitleTrack previousSubtitleTrack = sl8.a(subtitleSelection.x);
        AudioTrack previousAudioTrack = y30.a(audioSelection.x);
        videoPlayer.t0(new TracksChangedEvent(tracks));
        ArrayList currentVideoTracks = subtitleSelection.z;
        ArrayList currentAudioTracks = audioSelection.z;
        SubtitleTrack currentSubtitleTrack = sl8.a(subtitleSelection.x);
        AudioTrack currentAudioTrack = y30.a(audioSelection.x);
        Object manifestObject = videoPlayer.C.getCurrentManifest();
        // Any manifest that is not an ho3, including null, leaves currentManifest null, and every
        // track then gets a null segment Uri.
        ho3 currentManifest = manifestObject instanceof ho3 ? (ho3) manifestObject : null;
        List collectedTracks = new ArrayList();
        w1 iterator = tracks.a.listIterator(0);
        iterator.getClass();
        while (iterator.hasNext()) {
            c99 trackGroup = (c99) iterator.next();
            int formatCount = trackGroup.a;
            int i = 0;
            while (i < formatCount) {
                s93 format = trackGroup.a(i);
                format.getClass();
                String formatId = format.a;
                boolean isSelected = trackGroup.b(i);
                // Look up the manifest entry whose format id matches this format
                wo3 manifestAdaptation;
                Iterable representations;
                vo3 manifestRepresentation;
                // The first representation whose b.a satisfies l74.k against formatId is used.
                // manifestRepresentation stays null when none matches, or when the adaptation a or
                // its e list is null.
                if (currentManifest != null && (manifestAdaptation = currentManifest.a) != null && (representations = manifestAdaptation.e) != null) {
                    Iterator representationIterator = representations.iterator();
                    Object candidate;
                    do {
                        if (!representationIterator.hasNext()) {
                            candidate = null;
                            break;
                        }
                        candidate = representationIterator.next();
                    } while (!l74.k(((vo3) candidate).b.a, formatId));
                    manifestRepresentation = (vo3) candidate;
                } else {
                    manifestRepresentation = null;
                }
                Uri segmentUrl = manifestRepresentation != null ?
                        manifestRepresentation.a : null;
                // Only formats for which sj5.o accepts format.n become tracks; all others leave
                // collectedTracks untouched.
                boolean isVideoTrack = sj5.o(format.n);
                if (isVideoTrack) {
                    VideoTrack videoTrack;
                    // A null format id yields a null entry here, which the filtering pass after
                    // the loops removes.
                    if (formatId == null) {
                        videoTrack = null;
                    } else {
                        VideoSize size = new VideoSize(format);
                        String mimeType = format.n;
                        // -1 marks an unset value
                        int rawPeakBitrate = format.h;
                        Integer peakBitrate = rawPeakBitrate == -1 ? null : Integer.valueOf(rawPeakBitrate);
                        int rawAverageBitrate = format.i;
                        Integer averageBitrate = rawAverageBitrate == -1 ? null : Integer.valueOf(rawAverageBitrate);
                        float rawFrameRate = format.y;
                        Float frameRate = rawFrameRate == -1.0F ? null : Float.valueOf(rawFrameRate);
                        z41 colorInfo = format.D;
                        Integer colorTransfer;
                        if (colorInfo != null) {
                            colorTransfer = colorInfo.c;
                        } else {
                            colorTransfer = null;
                        }
                        // Map the color transfer to a video range
                        VideoRange range;
                        // Transfer 6 maps to PQ and 7 to HLG; any other transfer, or no color info
                        // at all, gives SDR.
                        if (colorTransfer != null) {
                            range = colorTransfer.intValue() == 6 ? VideoRange.PQ
                                    : colorTransfer.intValue() == 7 ? VideoRange.HLG : VideoRange.SDR;
                        } else {
                            range = VideoRange.SDR;
                        }
                        // Peak bitrate wins when it is set; otherwise the average is used, which
                        // may itself be null. For example, peak -1 and average 800000 give a
                        // bitrate of 800000.
                        Integer bitrate = peakBitrate == null ? averageBitrate : peakBitrate;
                        videoTrack = new VideoTrack(formatId, segmentUrl, size, mimeType, isSelected, bitrate, peakBitrate, averageBitrate, frameRate, range, format);
                    }
                    collectedTracks.add(videoTrack);
                }
                i++;
            }
        }
        List nonNullTracks = new ArrayList();
        Iterator collectedIterator = collectedTracks.iterator();
        while (collectedIterator.hasNext()) {
            Object track = collectedIterator.next();
            if (track != null) {
                nonNullTracks.add(track);
            }
        }
        // Keep only the first track for each format id
        HashSet seenFormatIds = new HashSet();
        List distinctTracks = new ArrayList();
        for (Object element : nonNullTracks) {
            VideoTrack videoTrack = (VideoTrack) element;
            s93 trackFormat = videoTrack.getFormat();
            // HashSet.add returns false for an id already seen. For ids a, b, a, only the first a
            // and b are kept, and a null id counts as one more key.
            if (seenFormatIds.add(trackFormat == null ? null : trackFormat.a)) {
                distinctTracks.add(element);
            }
        }

        videoPlayer.b0 = distinctTracks;
        // Q and R are refreshed after b0 is assigned, so the SourceLoadedEvent below carries the
        // new duration alongside the new track list.
        videoPlayer.Q = ((float) videoPlayer.C.getDuration()) / 1000.0f;
        videoPlayer.R = videoPlayer.C.isCurrentMediaItemLive();

        // SourceLoadedEvent is sent only while X is true, and X is cleared right after dispatch,
        // so it fires once until X is set again.
        if (videoPlayer.X) {
            SourceHolder sourceHolder = videoPlayer.J;
            mg4 videoSourceProperty = VideoPlayer.g0[2];
            sourceHolder.getClass();
            videoSourceProperty.getClass();
            VideoSource source = (VideoSource) sourceHolder.a;
            double duration = videoPlayer.Q;
            List videoTrackList = videoPlayer.b0;
            videoPlayer.t0(new SourceLoadedEvent(source, duration, videoTrackList, currentVideoTracks, currentAudioTracks));
            videoPlayer.X = false;
        }
        // Arrays.equals compares element by element in order, so a reordering with the same
        // contents also counts as a change.
        if (!Arrays.equals(previousVideoTracks.toArray(), currentVideoTracks.toArray())) {
            videoPlayer.t0(new VideoTracksChangedEvent(currentVideoTracks, previousVideoTracks));
        }
        if (!Arrays.equals(previousAudioTracks.toArray(), currentAudioTracks.toArray())) {
            videoPlayer.t0(new AudioTracksChangedEvent(currentAudioTracks, previousAudioTracks));
        }
        // Unlike the parameters handler, selection events here are emitted only when l74.k returns
        // false for the previous and current values.
        if (!l74.k(previousSubtitleTrack, currentSubtitleTrack)) {
            videoPlayer.t0(new SubtitleTrackChangedEvent(currentSubtitleTrack, previousSubtitleTrack));
        }
        if (!l74.k(previousAudioTrack, currentAudioTrack)) {
            videoPlayer.t0(new AudioTrackChangedEvent(currentAudioTrack, previousAudioTrack));
        }
    }

    @Override
    public final void onVolumeChanged(float volume) {
        VideoPlayer videoPlayer = this.player;
        // The volume is forwarded to v0 only when n0() returns false; otherwise the callback has
        // no effect.
        if (!videoPlayer.n0()) {
            videoPlayer.v0(volume);
        }
    }
}
