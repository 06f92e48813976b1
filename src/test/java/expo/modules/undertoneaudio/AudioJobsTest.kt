package expo.modules.undertoneaudio

import androidx.media3.common.Player
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job (A1–A9, A12, A13), through the module's functions as Expo calls them. */
@RunWith(RobolectricTestRunner::class)
class AudioJobsTest {
    private val bed = AudioBed()
    private val wav3 = AudioBed.wav(3000)
    private val wav5 = AudioBed.wav(5000)

    @After fun destroy() = bed.destroy()

    @Test fun a1Load() {
        // Bad URIs are rejected inside the call, with no time passed; a missing file is rejected
        // only once the open has run.
        assertEquals("✗ ERR_UNDERTONE_AUDIO_URI", bed.load("").getNow(null))
        assertEquals("✗ ERR_UNDERTONE_AUDIO_URI", bed.load("song.mp3").getNow(null))
        val missing = bed.load("/nonexistent/a.wav")
        bed.pass(50)
        assertEquals("✗ ERR_UNDERTONE_AUDIO_LOAD", missing.getNow(null))
        // Loading again before the first load settles is expected to reject the first with the
        // load code while the second waits.
        val first = bed.load(wav3)
        val second = bed.load("file://$wav5")
        assertEquals("✗ ERR_UNDERTONE_AUDIO_LOAD", first.getNow(null))
        assertFalse(second.isDone)
        bed.pass(50)
        assertNull(second.getNow("unsettled"))
        assertEquals(5000.0, bed.status()["durationMs"])
    }

    @Test fun a2PlayPauseStatusAndRestartAtTheEnd() {
        bed.load(wav3)
        bed.pass(50)
        bed.call("play")
        bed.pass(100)
        bed.events.clear()
        // With events cleared after 100 ms of play, the next 1000 ms are expected to send exactly
        // two onTime events.
        bed.pass(1000)
        assertEquals(2, bed.named("onTime").size)
        // 100 ms plus 1000 ms of play at speed 1 gives 1100.
        assertEquals(mapOf("positionMs" to 1100.0, "playing" to true, "durationMs" to 3000.0), bed.status())
        bed.call("pause")
        bed.pass(500)
        assertEquals(1100.0, bed.position(), 0.0)
        bed.call("play")
        // From 1100, 2000 ms more would reach 3100; the position is held at the 3000 ms end and
        // play stops.
        bed.pass(2000)
        assertEquals(mapOf("positionMs" to 3000.0, "playing" to false, "durationMs" to 3000.0), bed.status())
        // Play at the end is expected to seek to 0 first: 300 ms minus the 10 ms seek landing
        // leaves about 290 ms of play, within 20.
        bed.call("play")
        bed.pass(300)
        assertEquals(0.0, bed.named("onSeekDone").last()["position"])
        assertEquals(true, bed.status()["playing"])
        assertEquals(290.0, bed.position(), 20.0)
    }

    @Test fun a3SeekClampsAndLands() {
        assertEquals("✗ ERR_UNDERTONE_AUDIO_NOT_LOADED", bed.async("seek", 1000).getNow(null))
        bed.load(wav3)
        bed.pass(50)
        for ((ask, lands) in listOf(2000.0 to 2000.0, -5.0 to 0.0, 99999.0 to 3000.0)) {
            val seek = bed.async("seek", ask)
            assertFalse(seek.isDone)
            bed.pass(20)
            assertNull(seek.getNow("unsettled"))
            assertEquals(lands, bed.named("onSeekDone").last()["position"])
            assertEquals(lands, bed.position(), 0.0)
        }
    }

    @Test fun a4Cues() {
        bed.load(wav3, 0, 1000, 2000)
        bed.pass(50)
        bed.call("play")
        // 2100 ms of play crosses the starts at 0, 1000 and 2000, so the cue indices arrive in
        // that order.
        bed.pass(2100)
        bed.call("pause")
        assertEquals(listOf(0, 1, 2), bed.named("onCueChange").map { it["index"] })
        bed.call("seekToCue", 0)
        bed.pass(20)
        assertEquals(0.0, bed.position(), 0.0)
        bed.async("seek", 1500)
        bed.pass(20)
        // From 1500, inside the cue that starts at 1000, replay is expected to land on 1000 and
        // leave play running.
        bed.call("replayCue")
        bed.pass(20)
        assertEquals(1000.0, bed.named("onSeekDone").last()["position"])
        assertEquals(true, bed.status()["playing"])
        bed.call("pause")
        val at = bed.position()
        // An index with no cue is expected to leave the position where it was.
        bed.call("seekToCue", 7)
        bed.pass(20)
        assertEquals(at, bed.position(), 0.0)
        // New cues at 0 and 2500 put the position, a little past 1000, in cue 0, and that index is
        // sent at once.
        bed.call("setCues", listOf(mapOf("begin" to 0), mapOf("begin" to 2500)))
        assertEquals(0, bed.named("onCueChange").last()["index"])
    }

    @Test fun a5RateClampedAndKept() {
        bed.load(wav5)
        bed.pass(50)
        bed.call("setRate", 3)
        bed.call("play")
        bed.pass(1000)
        // 2500 ms after 1000 ms of play means a rate of 2.5, so 3 is expected to be held at 2.5.
        assertEquals(2500.0, bed.position(), 30.0)
        bed.call("setRate", 0.1)
        // The rate is set before the new load and is expected to carry over: 500 ms in 1000 means
        // 0.1 is held at 0.5.
        bed.load(wav5)
        bed.pass(50)
        bed.call("play")
        bed.pass(1000)
        assertEquals(500.0, bed.position(), 30.0)
    }

    @Test fun a6SwitchToSwapsAStreamForALocalCopy() {
        // With nothing loaded, switchTo is rejected at once.
        assertEquals("✗ ERR_UNDERTONE_AUDIO_SWITCH", bed.async("switchTo", wav5, emptyList<Any>()).getNow(null))
        // The episode streams from a server on this machine.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // Port 0 takes any free port; the handler sends the whole 5000 ms WAV with its length.
        server.createContext("/ep.wav") { exchange ->
            val bytes = File(wav5).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The server only has to live through pass(50), while the player reads the header; finally
        // stops it even when the load throws.
        try {
            bed.load("http://localhost:${server.address.port}/ep.wav")
            bed.pass(50)
        } finally {
            server.stop(0)
        }
        assertEquals(5000.0, bed.status()["durationMs"])
        bed.async("seek", 1500)
        bed.call("play")
        bed.pass(20)
        // A remote https source is rejected inside the call, with no time passed.
        assertEquals("✗ ERR_UNDERTONE_AUDIO_SWITCH", bed.async("switchTo", "https://example.invalid/a.wav", emptyList<Any>()).getNow(null))
        // A local file whose length, 1000 ms, differs from the loaded 5000 ms is expected to be
        // rejected once it has been read.
        val short = bed.async("switchTo", AudioBed.wav(1000), emptyList<Any>())
        bed.pass(50)
        assertEquals("✗ ERR_UNDERTONE_AUDIO_SWITCH", short.getNow(null))
        val old = bed.module.exo
        val swap = bed.async("switchTo", AudioBed.wav(5000), emptyList<Any>())
        bed.pass(50)
        assertNull(swap.getNow("unsettled"))
        // A successful switch is expected to build a new player and keep playing at the old
        // position: 1500 plus the play since, within 60 ms.
        assertTrue(bed.module.exo !== old)
        assertEquals(true, bed.status()["playing"])
        assertEquals(1600.0, bed.position(), 60.0)
    }

    @Test fun a7Beep() {
        bed.call("playCalibrationBeep")
        // Before any load the beep is reported as not prepared and not played, with 0.0 for
        // playMs.
        assertEquals(mapOf("prepared" to false, "played" to false, "playMs" to 0.0), bed.named("onCalibrationBeep").last())
        bed.load(wav3)
        bed.pass(50)
        bed.call("playCalibrationBeep")
        assertEquals(true, bed.named("onCalibrationBeep").last()["played"])
    }

    private fun nowPlaying() = mapOf("title" to "Ep", "show" to "Show", "artist" to "Host", "cueTitles" to listOf("A", "B"))

    @Test fun a8NowPlayingOnTheSessionWithTheServiceBound() {
        bed.load(wav3, 0, 1000)
        bed.pass(50)
        bed.call("setNowPlaying", nowPlaying())
        val session = UndertoneAudioModule.session!!
        assertEquals("Ep", session.player.mediaMetadata.title)
        assertTrue(UndertoneAudioModule.service!!.isSessionAdded(session))
        bed.call("setCueSubs", listOf("a", "b"))
        bed.call("seekToCue", 1)
        bed.pass(20)
        // At cue 1 the session is expected to show the cue title with its sub line as artist.
        assertEquals("B" to "b", session.player.mediaMetadata.let { it.title to it.artist })
        // Clearing is expected to drop the service, unbind every connection and empty the
        // session's title.
        bed.call("clearNowPlaying")
        assertNull(UndertoneAudioModule.service)
        assertTrue(shadowOf(bed.app).boundServiceConnections.isEmpty())
        assertNull(session.player.mediaMetadata.title)
    }

    @Test fun a9RemoteCommandsThroughTheSessionsPlayer() {
        bed.load(wav3, 0, 1000, 2000)
        bed.pass(50)
        val player = UndertoneAudioModule.session!!.player
        // Commands go through the session's player, not the module's functions, and each should
        // send one onRemoteCommand event in order.
        player.play()
        bed.pass(100)
        player.seekToNext()
        bed.pass(20)
        player.seekTo(1500)
        bed.pass(20)
        player.seekToPrevious()
        bed.pass(20)
        player.pause()
        assertEquals(listOf("play", "next", "seek", "prev", "pause"), bed.named("onRemoteCommand").map { it["command"] })
        assertEquals(1500.0, bed.named("onRemoteCommand")[2]["positionMs"])
        // Previous from about 1520, some 500 ms into the cue at 1000, is expected to land at 0.
        assertEquals(0.0, bed.named("onSeekDone").last()["position"])
        assertTrue(player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        bed.call("setCues", emptyList<Any>())
        // Next is offered while cues exist and withdrawn once they are cleared.
        assertFalse(player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
    }

    @Test fun a12ServiceWithoutSessionSettlesAndStopsAndTaskRemovalKeepsItOnlyWhilePlaying() {
        val bare = Robolectric.buildService(UndertonePlaybackService::class.java).create().get()
        // A service started with a null intent and no session is expected to post a foreground
        // notification, then stop foreground and stop itself.
        bare.onStartCommand(null, 0, 1)
        val shadow = shadowOf(bare)
        assertTrue(shadow.lastForegroundNotificationId != 0 && shadow.isForegroundStopped && shadow.isStoppedBySelf)
        bare.onDestroy()
        bed.load(wav3)
        bed.pass(50)
        bed.call("setNowPlaying", nowPlaying())
        bed.call("play")
        bed.pass(50)
        val service = UndertoneAudioModule.service!!
        val session = UndertoneAudioModule.session!!
        // Removing the task while playing is expected to keep the session and the service; once
        // paused it drops both.
        service.onTaskRemoved(null)
        assertTrue(service.isSessionAdded(session) && !shadowOf(service).isStoppedBySelf)
        bed.call("pause")
        service.onTaskRemoved(null)
        assertTrue(!service.isSessionAdded(session) && shadowOf(service).isStoppedBySelf)
    }

    @Test fun a13DestroyReleasesEverything() {
        bed.load(wav3)
        bed.pass(50)
        bed.call("setNowPlaying", nowPlaying())
        bed.call("playCalibrationBeep")
        // The beep call is what makes LyricsBoard.handler non-null here, so destroy has a handler
        // to release.
        assertTrue(UndertoneAudioModule.service != null && LyricsBoard.handler != null)
        bed.destroy()
        assertTrue(bed.module.exo == null && bed.module.beep == null && UndertoneAudioModule.session == null)
        assertTrue(UndertoneAudioModule.service == null && LyricsBoard.handler == null)
        assertTrue(shadowOf(bed.app).boundServiceConnections.isEmpty())
    }
}
