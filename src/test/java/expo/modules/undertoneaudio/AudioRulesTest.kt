/*
 * Checks the module's private helpers and remote commands directly rather than through whole jobs.
 * Private methods are reached by reflection, and loaded and seek advance time enough for a load or
 * a seek landing. Each test builds a fresh AudioBed and destroys it after.
 */
package expo.modules.undertoneaudio

import android.net.Uri
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: cue lookup, seek landing, remote next/prev, URIs, session metadata, toggle. */
@RunWith(RobolectricTestRunner::class)
class AudioRulesTest {
    private val bed = AudioBed()
    private val module = bed.module

    @After fun destroy() = bed.destroy()

    /**
     * Looks up a declared method by its name and exact parameter types and makes it callable; a
     * name or type mismatch throws NoSuchMethodException.
     */
    private fun private(name: String, vararg types: Class<*>) =
        UndertoneAudioModule::class.java.getDeclaredMethod(name, *types).apply { isAccessible = true }

    private fun loaded(ms: Int, vararg cues: Int) {
        bed.load(AudioBed.wav(ms), *cues)
        bed.pass(50)
    }

    private fun seek(ms: Int) {
        bed.async("seek", ms)
        bed.pass(20)
    }

    @Test fun cueIndexIsTheLastStartNotAfterTheTimeAndZeroBeforeAll() {
        loaded(3000, 500, 1000, 2000)
        val cueIndex = private("cueIndex", Double::class.java)
        // The last start not after the time wins: 999.9 gives 0, 1000 gives 1, 9000 gives 2;
        // before the first start, 499 still gives 0.
        val found = listOf(0.0, 499.0, 500.0, 999.9, 1000.0, 1500.0, 2000.0, 9000.0).map { cueIndex.invoke(module, it) }
        assertEquals(listOf(0, 0, 0, 0, 1, 1, 2, 2), found)
    }

    @Test fun landingReportsTheTargetOnlyWhilePlayingWithinTheSlack() {
        loaded(3000)
        val landing = private("landingOf", ExoPlayer::class.java, UndertoneAudioModule.SeekWait::class.java)
        val exo = module.exo!!
        bed.call("play")
        bed.pass(1060)
        // After 1060 ms of play, a 1000 target is reported as landed; 40 ms later, at 1100, the
        // real position is reported instead.
        assertEquals(1000.0, landing.invoke(module, exo, UndertoneAudioModule.SeekWait(1000, 0.0, null)))
        bed.pass(40)
        assertEquals(1100.0, landing.invoke(module, exo, UndertoneAudioModule.SeekWait(1000, 0.0, null)))
        // A target ahead of the position, and any target while paused, gives the real position.
        assertEquals(1100.0, landing.invoke(module, exo, UndertoneAudioModule.SeekWait(1200, 0.0, null)))
        bed.call("pause")
        assertEquals(1100.0, landing.invoke(module, exo, UndertoneAudioModule.SeekWait(1050, 0.0, null)))
    }

    @Test fun remoteNextAndPreviousStopAtTheEndsAndPreviousHasAGrace() {
        loaded(10000)
        // Without cues every command refuses, and refused commands send no event, which is why
        // only three prevs are recorded.
        assertFalse(module.remote("next") || module.remote("prev") || module.remote("replay"))
        bed.call("setCues", listOf(0, 3000, 6000).map { mapOf("begin" to it) })
        assertTrue(module.remote("prev"))
        bed.pass(20)
        assertEquals(0.0, bed.position(), 0.0)
        seek(6500)
        // Next from the last cue, starting at 6000, refuses.
        assertFalse(module.remote("next"))
        seek(5500)
        // 2500 ms into the cue at 3000, previous returns to that cue's start; at 4900, only 1900
        // ms in, it goes to the cue before.
        module.remote("prev")
        bed.pass(20)
        assertEquals(3000.0, bed.position(), 0.0)
        seek(4900)
        module.remote("prev")
        bed.pass(20)
        assertEquals(0.0, bed.position(), 0.0)
        assertEquals(listOf("prev", "prev", "prev"), bed.named("onRemoteCommand").map { it["command"] })
    }

    @Test fun parseUriMakesFileUrisOfPathsAndKeepsSchemes() {
        val parse = private("parseUri", String::class.java)
        // A bare path becomes a file URI with the space percent-encoded.
        assertEquals(Uri.parse("file:///sdcard/a%20b.mp3"), parse.invoke(module, "/sdcard/a b.mp3"))
        assertEquals("content", (parse.invoke(module, "content://media/1") as Uri).scheme)
    }

    @Test fun sessionMetadataShowsTheEpisodeOrTheCueWithItsSubLine() {
        loaded(3000, 0, 1000)
        assertNull(module.metadata())
        bed.call("setNowPlaying", mapOf("title" to "Ep", "show" to "", "artist" to "Host", "artworkUrl" to "http://a/c.png", "cueTitles" to listOf("A", "")))
        val episode = module.metadata()!!
        // An empty show gives no album title, and this http artwork URL is expected to give no
        // artwork URI.
        assertEquals(listOf("Ep", "Host", null, null), listOf(episode.title, episode.artist, episode.albumTitle, episode.artworkUri))
        bed.call("seekToCue", 0)
        bed.pass(20)
        assertEquals("A" to "Host", module.metadata()!!.let { it.title to it.artist })
        bed.call("setCueSubs", listOf("a", "b"))
        assertEquals("A" to "a", module.metadata()!!.let { it.title to it.artist })
        bed.call("seekToCue", 1)
        bed.pass(20)
        // Cue 1's title is empty, so the episode title and artist show, even though a sub line "b"
        // exists for it.
        assertEquals("Ep" to "Host", module.metadata()!!.let { it.title to it.artist })
        bed.call("setNowPlaying", mapOf("title" to "Ep", "show" to "Show", "artworkUrl" to "https://localhost/c.png"))
        assertEquals("Show" to "https://localhost/c.png", module.metadata()!!.let { it.albumTitle to it.artworkUri.toString() })
    }

    @Test fun toggleAtTheEndStartsAgainAndOtherwisePauses() {
        loaded(3000)
        // Seeking past the 3000 ms end clamps to the end and leaves the player ENDED.
        seek(5000)
        assertEquals(Player.STATE_ENDED, module.exo!!.playbackState)
        // Toggle at the end starts again from 0; toggle while playing only pauses.
        assertTrue(module.remote("toggle"))
        bed.pass(100)
        assertTrue(module.exo!!.isPlaying)
        assertEquals(0.0, bed.named("onSeekDone").last()["position"])
        module.remote("toggle")
        assertFalse(module.exo!!.playWhenReady)
    }
}
