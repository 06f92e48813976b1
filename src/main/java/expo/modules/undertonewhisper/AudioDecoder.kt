package expo.modules.undertonewhisper

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 把音频文件解成 16 kHz 单声道 float：MediaExtractor 取第一条音轨，MediaCodec 解码，
 * 各声道取平均混成单声道，再线性插值重采样到 16 kHz，一块一块交给调用方。
 */
internal class AudioDecoder(path: String) {
  private val extractor = MediaExtractor()
  private val format: MediaFormat
  private var codec: MediaCodec? = null

  /** 音轨时长（微秒）；文件里没写就是 0。 */
  val durationUs: Long

  init {
    try {
      extractor.setDataSource(path)
      val track = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
      } ?: throw IOException("没有音轨：$path")
      extractor.selectTrack(track)
      format = extractor.getTrackFormat(track)
      durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
    } catch (e: Throwable) {
      extractor.release()
      throw e
    }
  }

  /**
   * 解到文件尾。每块 PCM 连同已解出的微秒数（按解出的帧数算）交给 [onPcm]；
   * [cancelled] 置位就抛 [SherpaModels.Cancelled]。
   */
  fun run(cancelled: AtomicBoolean, onPcm: (FloatArray, Long) -> Unit) {
    val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
    codec = decoder
    decoder.configure(format, null, null, 0)
    decoder.start()
    var out = format
    var resampler = Resampler(out.getInteger(MediaFormat.KEY_SAMPLE_RATE))
    val info = MediaCodec.BufferInfo()
    var inputDone = false
    var usDone = 0L
    while (true) {
      if (cancelled.get()) throw SherpaModels.Cancelled()
      if (!inputDone) {
        val i = decoder.dequeueInputBuffer(TIMEOUT_US)
        if (i >= 0) {
          val n = extractor.readSampleData(decoder.getInputBuffer(i)!!, 0)
          if (n < 0) {
            decoder.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputDone = true
          } else {
            decoder.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
            extractor.advance()
          }
        }
      }
      val o = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
      if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // 解码器说的才算：采样率、声道数、采样格式都以它为准
        out = decoder.outputFormat
        val rate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        if (rate != resampler.from) resampler = Resampler(rate)
      } else if (o >= 0) {
        val buf = decoder.getOutputBuffer(o)!!
        buf.limit(info.offset + info.size).position(info.offset)
        val float = out.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
          out.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
        val mono = mixDown(buf, out.getInteger(MediaFormat.KEY_CHANNEL_COUNT), float)
        decoder.releaseOutputBuffer(o, false)
        usDone += mono.size * 1_000_000L / resampler.from
        val pcm = resampler.push(mono)
        if (pcm.isNotEmpty()) onPcm(pcm, usDone)
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
      }
    }
  }

  fun close() {
    codec?.let {
      try { it.stop() } catch (e: IllegalStateException) {} // 没启动或已出错
      it.release()
    }
    codec = null
    extractor.release()
  }

  /** 线性插值重采样到 16 kHz；跨块接着算，块尾的一个采样留到下一块。 */
  internal class Resampler(val from: Int) {
    private var base = 0L // 这一块第一个采样的全局序号
    private var next = 0L // 下一个输出采样的序号
    private var last = 0f

    fun push(x: FloatArray): FloatArray {
      val out = FloatArray((x.size.toLong() * RATE / from + 2).toInt())
      var n = 0
      while (true) {
        // 输出第 next 个采样落在输入的 next * from / RATE 处，夹在第 i、i + 1 个之间
        val pos = next * from
        val i = pos / RATE
        val frac = (pos % RATE).toFloat() / RATE
        if ((if (frac == 0f) i else i + 1) >= base + x.size) break
        val a = if (i < base) last else x[(i - base).toInt()]
        out[n++] = if (frac == 0f) a else a + (x[(i + 1 - base).toInt()] - a) * frac
        next++
      }
      if (x.isNotEmpty()) last = x.last()
      base += x.size
      return out.copyOf(n)
    }
  }

  companion object {
    const val RATE = 16000
    private const val TIMEOUT_US = 10_000L

    /** 交错的 16 位（或 float）PCM → 各声道平均的单声道。 */
    fun mixDown(buf: ByteBuffer, channels: Int, float: Boolean): FloatArray {
      val b = buf.order(ByteOrder.LITTLE_ENDIAN)
      val frames = b.remaining() / ((if (float) 4 else 2) * channels)
      return FloatArray(frames) {
        var sum = 0f
        repeat(channels) { sum += if (float) b.float else b.short / 32768f }
        sum / channels
      }
    }
  }
}
