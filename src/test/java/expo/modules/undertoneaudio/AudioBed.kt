/*
 * Runs UndertoneAudioModule through ExpoCalls with a Robolectric application and activity, records
 * every event it sends, and moves time on the paused main looper. Tests call functions through
 * call or async, then advance simulated time with pass so posted player work and phone polls run.
 */
package expo.modules.undertoneaudio

import AudioHost
import android.app.Activity
import android.os.Looper
import expo.modules.ExpoCalls
import expo.modules.kotlin.AppContext
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The module as Expo runs it (its definition, OnCreate, calls, events), with the phone's part of the start. */
class AudioBed {
    val app = RuntimeEnvironment.getApplication()!!
    private val calls = ExpoCalls(UndertoneAudioModule(), AppContext(app, Robolectric.buildActivity(Activity::class.java).setup().get()))
    val appContext = calls.appContext
    val module = calls.module
    val definition = calls.definition
    val phone = AudioHost(app)
    val events = ArrayList<Pair<String, Map<String, Any?>>>()
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * The listener goes in before OnCreate so that events sent during creation are recorded too; a
     * null body is kept as an empty map.
     */
    init {
        appContext.eventListener = { _, name, body -> events.add(name to (body ?: emptyMap())) }
        definition.onCreate?.invoke()
        idle()
    }

    /**
     * The second idle runs main-looper work queued during the poll.
     */
    fun idle() {
        looper.idle()
        phone.poll()
        looper.idle()
    }

    /**
     * Only whole 10 ms steps: pass(55) moves 50 ms and pass(5) moves none; the phone is polled
     * after each step.
     */
    fun pass(ms: Long) {
        repeat((ms / 10).toInt()) {
            looper.idleFor(10, TimeUnit.MILLISECONDS)
            phone.poll()
        }
    }

    fun call(name: String, vararg args: Any?): Any? = calls.sync(name, *args).also { idle() }

    /** The promise's value, or "✗ CODE" (getNow: "unsettled" while it is pending). */
    fun async(name: String, vararg args: Any?): CompletableFuture<Any?> = calls.async(name, *args).also { idle() }

    fun load(path: String, vararg cues: Int) = async("load", path, cues.map { mapOf("begin" to it) })

    /**
     * Expects getStatus to settle within the call; a pending promise gives null and the cast
     * fails.
     */
    fun status() = async("getStatus").getNow(null) as Map<*, *>

    fun position() = status()["positionMs"] as Double

    fun named(name: String) = events.filter { it.first == name }.map { it.second }

    fun destroy() {
        definition.onDestroy?.invoke()
        idle()
    }

    /**
     * 8 samples a millisecond: wav(3000) holds 24000 samples, 48000 data bytes at 16000 bytes/s,
     * which the player reads back as 3000 ms.
     */
    companion object {
        /** A silent mono 16-bit 8 kHz PCM WAV, ms long. */
        fun wav(ms: Int): String = ExpoCalls.wav(8000, ShortArray(ms * 8)).path
    }
}
