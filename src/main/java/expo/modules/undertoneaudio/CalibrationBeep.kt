/*
 * Plays a short 1 kHz calibration tone from a static AudioTrack built ahead of time. The
 * constructor renders the PCM and writes it into the track; play rewinds the static buffer and
 * starts it, building the track first if an earlier build failed or release cleared it. play
 * reports whether the track entered the playing state and when, in elapsedRealtime milliseconds.
 */
package expo.modules.undertoneaudio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log
import kotlin.math.PI
import kotlin.math.sin

/**
 * 校准用的短促哔声：1 kHz、120 ms，放在 AudioTrack 的静态缓冲里。
 *
 * 建好就先备好音轨，play 时只重放，尽量少一点起播延迟。
 */
class CalibrationBeep {
    private var track: AudioTrack? = null

    /** 音轨已经建好、数据已写入。 */
    val prepared: Boolean get() = track != null

    init {
        prepare()
    }

    /** 放一次：是否放出去了，以及开始放的时刻（elapsedRealtime 毫秒）。 */
    fun play(): Pair<Boolean, Long> {
        // A null track triggers a fresh build; if that fails too, the result is false with time 0.
        val t = track ?: prepare() ?: return false to 0L
        return try {
            // Stopping a beep still sounding and reloading the static data rewinds to the first
            // sample, so a repeat always starts the tone from the beginning.
            if (t.playState == AudioTrack.PLAYSTATE_PLAYING) t.stop()
            t.reloadStaticData()
            t.play()
            // The time is taken right after play(); success is reported only if the state is
            // actually PLAYING.
            val at = SystemClock.elapsedRealtime()
            (t.playState == AudioTrack.PLAYSTATE_PLAYING) to at
        } catch (e: IllegalStateException) {
            Log.w(TAG, "[Undertone] 哔声没放出来：${e.message}")
            false to 0L
        }
    }

    fun release() {
        track?.release()
        track = null
    }

    private fun prepare(): AudioTrack? {
        // 44100 × 120 / 1000 = 5292 samples, so 10584 bytes at two bytes each.
        val samples = SAMPLE_RATE * DURATION_MS / 1000
        // 16 位小端 PCM；头尾各 5 ms 渐入渐出，免得咔哒一声。
        val pcm = ByteArray(samples * 2)
        for (i in 0 until samples) {
            // edge rises from 0 to 1 over the first FADE samples and falls back over the last;
            // sample 110 of 220 gets 0.5, and peaks stay at half of full scale.
            val edge = minOf(i, samples - 1 - i).coerceAtMost(FADE) / FADE.toDouble()
            val v = (sin(2 * PI * FREQUENCY * i / SAMPLE_RATE) * edge * Short.MAX_VALUE * 0.5).toInt()
            // Low byte first, then the high byte, as little-endian PCM needs.
            pcm[2 * i] = v.toByte()
            pcm[2 * i + 1] = (v shr 8).toByte()
        }
        return try {
            val t = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size)
                .build()
            // A short write releases the track and returns null, leaving track unset so the next
            // play tries again.
            if (t.write(pcm, 0, pcm.size) != pcm.size) {
                t.release()
                return null
            }
            track = t
            t
        } catch (e: Exception) {
            Log.w(TAG, "[Undertone] 哔声备不好：${e.message}")
            null
        }
    }

    companion object {
        private const val TAG = "UndertoneAudio"
        private const val SAMPLE_RATE = 44_100
        private const val DURATION_MS = 120
        private const val FREQUENCY = 1000.0
        /**
         * 44100 × 5 / 1000 = 220 samples.
         */
        private const val FADE = SAMPLE_RATE * 5 / 1000
    }
}
