package expo.modules.undertoneaudio

import AudioHost
import android.app.Activity
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.AsyncFunctionComponent
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The module as Expo runs it (its definition, OnCreate, calls, events), with the phone's part of the start. */
class AudioBed {
    val app = RuntimeEnvironment.getApplication()!!
    val appContext = AppContext(app, Robolectric.buildActivity(Activity::class.java).setup().get())
    val module = UndertoneAudioModule().also { it.appContext = appContext }
    private val definition = module.definition()
    val phone = AudioHost(app)
    val events = ArrayList<Pair<String, Map<String, Any?>>>()
    private val looper = shadowOf(Looper.getMainLooper())

    class Call {
        @Volatile var settled = false
        @Volatile var value: Any? = null
        @Volatile var code: String? = null
    }

    init {
        appContext.eventListener = { _, name, body -> events.add(name to (body ?: emptyMap())) }
        definition.onCreate?.invoke()
        idle()
    }

    fun idle() {
        looper.idle()
        phone.poll()
        looper.idle()
    }

    fun pass(ms: Long) {
        repeat((ms / 10).toInt()) {
            looper.idleFor(10, TimeUnit.MILLISECONDS)
            phone.poll()
        }
    }

    fun call(name: String, vararg args: Any?) {
        definition.functions.getValue(name).callSync(args.toList())
        idle()
    }

    fun async(name: String, vararg args: Any?): Call {
        val call = Call()
        val promise = object : Promise {
            override fun resolve(value: Any?) {
                call.value = value
                call.settled = true
            }

            override fun reject(code: String, message: String?, cause: Throwable?) {
                call.code = code
                call.settled = true
            }
        }
        val done = (definition.functions.getValue(name) as AsyncFunctionComponent).call(appContext, args.toList(), promise)
        while (!done.isDone) {
            looper.idle()
            Thread.sleep(1)
        }
        idle()
        return call
    }

    fun load(path: String, vararg cues: Int) = async("load", path, cues.map { mapOf("begin" to it) })

    fun status() = async("getStatus").value as Map<*, *>

    fun position() = status()["positionMs"] as Double

    fun named(name: String) = events.filter { it.first == name }.map { it.second }

    fun destroy() {
        definition.onDestroy?.invoke()
        idle()
    }

    companion object {
        /** A silent mono 16-bit 8 kHz PCM WAV, ms long. */
        fun wav(ms: Int): String {
            val data = ms * 16
            val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data)
            val file = File.createTempFile("tone", ".wav").apply { deleteOnExit() }
            file.writeBytes(head.array() + ByteArray(data))
            return file.path
        }
    }
}
