// Stand-in for sherpa-onnx's Kotlin API (com.k2fsa.sherpa.onnx): the offline recognizer, its
// configs, stream and result, and the voice activity detector with its configs and segments.
// The native library and its ONNX models cannot run here. The VAD takes a window for speech by its
// energy (no model, no asset is read) and keeps the configured durations; the recognizer checks
// that its model files exist, as the real one does, and makes one token per quarter second of
// sound in what it is given, named by the sound's pitch, with the times of those samples.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

class OfflineSenseVoiceModelConfig(
  val model: String = "",
  val language: String = "",
  val useInverseTextNormalization: Boolean = true,
)

class OfflineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

class OfflineModelConfig(
  val transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
  val senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
  val tokens: String = "",
  val numThreads: Int = 1,
  val debug: Boolean = false,
  val provider: String = "cpu",
  val modelType: String = "",
)

class OfflineRecognizerConfig(
  val featConfig: FeatureConfig = FeatureConfig(),
  val modelConfig: OfflineModelConfig = OfflineModelConfig(),
  val decodingMethod: String = "greedy_search",
)

/** Tokens with their start times (seconds into the stream) and, for a transducer, durations. */
class OfflineRecognitionResult(val tokens: Array<String>, val timestamps: FloatArray, val durations: FloatArray)

class OfflineStream internal constructor() {
  internal val samples = Floats()
  internal var sampleRate = 16000
  internal var result = OfflineRecognitionResult(emptyArray(), FloatArray(0), FloatArray(0))

  fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
    this.samples.add(samples, 0, samples.size)
    this.sampleRate = sampleRate
  }

  fun release() = samples.clear()
}

class OfflineRecognizer(assetManager: AssetManager? = null, val config: OfflineRecognizerConfig) {
  // A SenseVoice model when its file is named, else a transducer (encoder, decoder, joiner).
  private val transducer = config.modelConfig.senseVoice.model.isEmpty()

  init {
    val m = config.modelConfig
    val files = if (transducer) listOf(m.transducer.encoder, m.transducer.decoder, m.transducer.joiner) else listOf(m.senseVoice.model)
    for (path in files + m.tokens) require(File(path).isFile) { "$path does not exist" }
  }

  fun createStream() = OfflineStream()

  fun decode(stream: OfflineStream) {
    val x = stream.samples.array
    val rate = stream.sampleRate
    val step = rate / 4
    val tokens = ArrayList<String>()
    val starts = ArrayList<Float>()
    val durations = ArrayList<Float>()
    for (from in 0 until stream.samples.size step step) {
      val to = min(stream.samples.size, from + step)
      if (dbfs(x, from, to) < -40) continue
      // Two zero crossings a period, counted from the first crossing to the last; rounded to 10 Hz.
      var crossings = 0
      var first = -1
      var last = -1
      for (i in from + 1 until to) if ((x[i - 1] < 0f) != (x[i] < 0f)) {
        if (first < 0) first = i
        last = i
        crossings++
      }
      val hz = if (crossings < 2) 0 else ((crossings - 1) * rate / (2.0 * (last - first)) / 10).roundToInt() * 10
      tokens.add("▁${hz}hz")
      starts.add(from.toFloat() / rate)
      durations.add((to - from).toFloat() / rate)
    }
    // SenseVoice gives start times only.
    stream.result = OfflineRecognitionResult(
      tokens.toTypedArray(), starts.toFloatArray(), if (transducer) durations.toFloatArray() else FloatArray(0),
    )
  }

  fun getResult(stream: OfflineStream) = stream.result

  fun release() {}
}

class SileroVadModelConfig(
  val model: String = "",
  val threshold: Float = 0.5f,
  val minSilenceDuration: Float = 0.25f,
  val minSpeechDuration: Float = 0.25f,
  val windowSize: Int = 512,
  val maxSpeechDuration: Float = 20f,
)

class VadModelConfig(
  val sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
  val sampleRate: Int = 16000,
  val numThreads: Int = 1,
  val provider: String = "cpu",
  val debug: Boolean = false,
)

/** A stretch of speech: its first sample's index in the whole input, and its samples. */
class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(assetManager: AssetManager? = null, val config: VadModelConfig) {
  private val silero = config.sileroVadModelConfig
  private val rate = config.sampleRate
  private val pending = Floats() // fewer samples than a window
  private var seen = 0 // samples already taken in windows
  private var run: Floats? = null // the speech being gathered, with the silence since its last speech
  private var runStart = 0
  private var silent = 0
  private val segments = ArrayDeque<SpeechSegment>()

  fun acceptWaveform(samples: FloatArray) {
    pending.add(samples, 0, samples.size)
    var off = 0
    while (pending.size - off >= silero.windowSize) {
      window(pending.array, off, off + silero.windowSize)
      off += silero.windowSize
    }
    pending.drop(off)
  }

  /** A window is speech when its energy, -60 dBFS → 0 to -20 dBFS → 1, passes the threshold. */
  private fun window(x: FloatArray, from: Int, to: Int) {
    val speech = ((dbfs(x, from, to) + 60) / 40).coerceIn(0.0, 1.0) > silero.threshold
    val current = run
    if (current == null) {
      if (speech) {
        run = Floats().apply { add(x, from, to) }
        runStart = seen
        silent = 0
      }
    } else {
      current.add(x, from, to)
      silent = if (speech) 0 else silent + (to - from)
      if (silent >= silero.minSilenceDuration * rate || current.size >= silero.maxSpeechDuration * rate) end()
    }
    seen += to - from
  }

  /** Ends the speech being gathered; kept without its trailing silence when long enough. */
  private fun end() {
    val current = run ?: return
    val voiced = current.size - silent
    if (voiced >= silero.minSpeechDuration * rate) segments.addLast(SpeechSegment(runStart, current.array.copyOf(voiced)))
    run = null
    silent = 0
  }

  fun empty() = segments.isEmpty()

  fun front() = segments.first()

  fun pop() {
    segments.removeFirst()
  }

  /** Takes the last short window and ends any speech still open. */
  fun flush() {
    if (pending.size > 0) window(pending.array, 0, pending.size)
    pending.clear()
    end()
  }

  fun release() {
    segments.clear()
    run = null
  }
}

private fun dbfs(x: FloatArray, from: Int, to: Int): Double {
  var sum = 0.0
  for (i in from until to) sum += x[i] * x[i]
  return 20 * log10(sqrt(sum / maxOf(1, to - from)))
}

/** A growing float buffer. */
internal class Floats {
  var array = FloatArray(1024)
  var size = 0

  fun add(x: FloatArray, from: Int, to: Int) {
    if (size + to - from > array.size) array = array.copyOf(maxOf(array.size * 2, size + to - from))
    System.arraycopy(x, from, array, size, to - from)
    size += to - from
  }

  fun drop(n: Int) {
    System.arraycopy(array, n, array, 0, size - n)
    size -= n
  }

  fun clear() {
    size = 0
  }
}
