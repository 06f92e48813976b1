/*
 * Calls VideoPlayerListener's callbacks by hand and checks what they leave on a VideoPlayer. The
 * tests set the engine's manifest, duration, liveness, state and error beforehand. Every event the
 * player sends is collected in events through a listener on player.listeners, so each check
 * compares the exact ordered list one callback produced.
 */
package unnamed

import android.net.Uri
import expo.modules.video.enums.PlayerStatus
import expo.modules.video.player.VideoPlayer
import expo.modules.video.records.SubtitleTrack
import expo.modules.video.records.VideoRange
import expo.modules.video.records.VideoSize
import expo.modules.video.records.VideoSource
import expo.modules.video.records.VideoTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** U11: player callbacks become video-player state and events. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerListenerTest {
  private val engine = qo2()
  private val source = VideoSource(null)
  private val player = VideoPlayer(engine, source)
  private val events = ArrayList<PlayerEvent>().also { e -> player.listeners.add { e += it } }
  private val listener = VideoPlayerListener(player)

  @Test fun tracksChangeSendsSourceLoadedOnceThenOnlyRealChanges() {
    val hd = s93("v1", "video/avc", h = -1, i = 2_000_000, D = z41(6))
    // Only the first format reaches the expected track list; the others are marked false, have no
    // id, or are audio.
    val group = c99(listOf(hd, s93("v1", "video/hevc"), s93(null, "video/avc"), s93("a1", "audio/mp4a")), booleanArrayOf(true, false, false, true))
    val tracks = d99(listOf(group))
    val url = Uri.parse("https://cdn.example/v1.m3u8")
    // There are two manifest entries; the track's url comes from the one whose id matches v1, not
    // from the first.
    engine.manifest = ho3(wo3(listOf(vo3(Uri.parse("https://cdn.example/x.m3u8"), s93("x", null)), vo3(url, s93("v1", null)))))
    engine.durationMs = 90_500
    listener.onTracksChanged(tracks)
    val track = VideoTrack("v1", url, VideoSize(hd), "video/avc", true, 2_000_000, null, 2_000_000, null, VideoRange.PQ, hd)
    // 90_500 ms comes out as 90.5 in the source-loaded event.
    assertEquals(listOf(TracksChangedEvent(tracks), SourceLoadedEvent(source, 90.5, listOf(track), listOf<Any?>(), listOf<Any?>())), events)
    assertFalse(player.X)

    events.clear()
    listener.onTracksChanged(tracks)
    // The source-loaded event is sent only once; an unchanged set of tracks gives just the tracks
    // event.
    assertEquals(listOf<PlayerEvent>(TracksChangedEvent(tracks)), events)

    // Changing audio and subtitle state inside the tracks event makes the listener report those
    // changes right after it.
    player.listeners.add {
      if (it is TracksChangedEvent) {
        player.B.z = arrayListOf<Any?>("a1")
        player.A.x = s93("s1", "text/vtt")
      }
    }
    events.clear()
    listener.onTracksChanged(tracks)
    assertEquals(
      listOf(TracksChangedEvent(tracks), AudioTracksChangedEvent(listOf("a1"), listOf<Any?>()), SubtitleTrackChangedEvent(SubtitleTrack("s1"), null)),
      events,
    )
  }

  @Test fun callbacksSetThePlayersStateAndStatus() {
    listener.onIsPlayingChanged(true)
    assertEquals(true, player.H.a)
    listener.onPlaybackParametersChanged(ze6(1.5f, 1f))
    assertEquals(ze6(1.5f, 1f), player.U.a)

    engine.durationMs = 2000
    engine.live = true
    listener.onPlaybackStateChanged(3)
    assertEquals(PlayerStatus.READY_TO_PLAY, player.status)
    assertTrue(player.Q == 2f && player.R)
    val error = xe6("decoder failed")
    listener.onPlayerErrorChanged(error)
    assertEquals(PlayerStatus.ERROR, player.status)
    assertSame(error, player.error)
    assertTrue(player.Q == 0f && !player.R)
    engine.s0.f = error
    // While the engine still holds an error, a state change keeps ERROR.
    listener.onPlaybackStateChanged(1)
    assertEquals(PlayerStatus.ERROR, player.status)
    engine.s0.f = null
    engine.state = 2
    listener.onPlayerErrorChanged(null)
    // Once the error clears, engine state 2 maps to LOADING.
    assertEquals(PlayerStatus.LOADING, player.status)
    assertNull(player.error)

    listener.onMediaItemTransition(null, 0)
    assertEquals(PlayerEvent::class, events.single()::class)
    assertEquals(false, player.A.applied)
    player.Q = 3f
    listener.onMediaItemTransition(null, 1)
    // Reason 1 resets the 3f set just before to 0.
    assertEquals(0f, player.Q, 0f)
    events.clear()
    val parameters = u89()
    listener.onTrackSelectionParametersChanged(parameters)
    // A parameters change is followed by subtitle and audio track events, both empty here.
    assertEquals(listOf(TrackParametersChangedEvent(parameters), SubtitleTrackChangedEvent(null, null), AudioTrackChangedEvent(null, null)), events)

    listener.onVolumeChanged(0.3f)
    player.muted = true
    listener.onVolumeChanged(0.8f)
    // Volume changes while muted are ignored, so 0.3 stays.
    assertEquals(0.3f, player.volume, 0f)
  }
}
