/*
 * Exposes an Expo module that manages on-device speech model files and runs offline transcription
 * on them. Downloads and deletions share one single-thread executor, and transcriptions run on a
 * second one. Each download or job in flight is tracked by an AtomicBoolean keyed by model or job
 * id: the cancel functions set that flag, and the worker it was handed to reads it. A
 * transcription decodes the audio file, feeds it to a Silero VAD in fixed windows, recognises each
 * speech segment with a sherpa-onnx recognizer, and turns the timed tokens into words through
 * Pieces. OnDestroy sets every flag and shuts both executors, so any later submission is rejected.
 */
package expo.modules.undertonewhisper

import android.content.Context
import android.os.Debug
import android.os.SystemClock
import android.util.Log

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min

/** Undertone 的本地转写模块（Android）：解码音频，用 Silero VAD 切出语音段，
 * 再用 sherpa-onnx 的 SenseVoice 或 NeMo transducer 模型识别，拼成带时间戳的词。 */
class UndertoneWhisperModule : Module() {
  // 下载和转写各用一条单线程
  private val downloads = Executors.newSingleThreadExecutor()
  /**
   * Because there are two executors, a long download never delays a transcription. Within each
   * executor, tasks run one at a time in the order they were submitted.
   */
  private val work = Executors.newSingleThreadExecutor()

  /**
   * A key is present from the moment a download is accepted until its task ends. modelState reads
   * this map to report "downloading", and downloadModel uses it to refuse duplicates.
   */
  internal val downloading = ConcurrentHashMap<String, AtomicBoolean>()
  /**
   * Entries are stored with a plain put, so a repeated jobId replaces the earlier flag in the map.
   */
  internal val jobs = ConcurrentHashMap<String, AtomicBoolean>()

  /**
   * The `!!` throws if the React context is gone. Callers read it into ctx on the JS-facing thread
   * before queueing, so queued tasks use the captured value.
   */
  private val context
    get() = appContext.reactContext?.applicationContext!!

  override fun definition() = ModuleDefinition {
    Name("UndertoneWhisper")
    Events("onModel", "onProgress")

    Function("modelState") { model: String ->
      val spec = SherpaModels.spec(model) ?: return@Function mapOf("state" to "none", "bytes" to 0.0)
      val ctx = context
      val state = when {
        // This check comes before ready(), so a model being downloaded reports "downloading" even
        // if its files already pass the ready check.
        downloading.containsKey(model) -> "downloading"
        SherpaModels.ready(ctx, spec) -> "ready"
        else -> "none"
      }
      mapOf("state" to state, "bytes" to SherpaModels.bytesOf(ctx, spec).toDouble())
    }

    Function("deviceSupports") { model: String ->
      SherpaModels.deviceSupports(context, model)
    }

    AsyncFunction("downloadModel") { model: String, promise: Promise ->
      val spec = SherpaModels.spec(model)
      if (spec == null) {
        promise.reject("ERR_UNDERTONE_WHISPER_MODEL", "安卓上没有这个本地模型：$model", null); return@AsyncFunction
      }
      val ctx = context
      val flag = AtomicBoolean(false)
      // putIfAbsent is atomic, so a second call for the same model is rejected as busy while the
      // first is queued or running.
      if (downloading.putIfAbsent(model, flag) != null) {
        promise.reject("ERR_UNDERTONE_WHISPER_BUSY", "这个模型已经在下了", null); return@AsyncFunction
      }
      try {
        downloads.execute {
          // Events fire only when the whole percentage changes. For example, fractions 0.421 and
          // 0.428 both give 42, so only the first is sent, which caps a download at about 101
          // progress events.
          var lastPct = -1
          try {
            SherpaModels.download(ctx, spec, flag) { fraction ->
              val pct = (fraction * 100).toInt()
              if (pct != lastPct) {
                lastPct = pct
                sendEvent("onModel", mapOf("model" to model, "phase" to "download", "fraction" to fraction))
              }
            }
            sendEvent("onModel", mapOf("model" to model, "phase" to "ready"))
            promise.resolve(null)
          } catch (e: SherpaModels.Cancelled) {
            promise.reject("ERR_UNDERTONE_WHISPER_CANCELLED", "取消了下载", e)
          } catch (e: SherpaModels.NoSpace) {
            Log.w(TAG, "[Undertone] 手机空间不够，取消下载：${e.message}")
            promise.reject("ERR_UNDERTONE_WHISPER_NO_SPACE", e.message ?: "no-space", e)
          } catch (e: Exception) {
            Log.w(TAG, "[Undertone] 本地模型没下好：${e.message}")
            promise.reject("ERR_UNDERTONE_WHISPER_DOWNLOAD", "本地模型没下好：${e.message}", e)
          } finally {
            // This runs on success, cancel and failure alike, so the model can be downloaded again
            // and modelState stops reporting "downloading".
            downloading.remove(model)
          }
        }
      } catch (e: RejectedExecutionException) { // 模块已释放，下载线程已停
        // The task never ran, so its finally block will not clear the entry; it is removed here
        // instead.
        downloading.remove(model)
        promise.reject("ERR_UNDERTONE_WHISPER_CANCELLED", "模块已释放", e)
      }
    }

    // Does nothing when no download of this model is registered.
    Function("cancelDownload") { model: String ->
      downloading[model]?.set(true)
    }

    AsyncFunction("deleteModel") { model: String, promise: Promise ->
      val spec = SherpaModels.spec(model)
      // An unknown model counts as already deleted.
      if (spec == null) { promise.resolve(null); return@AsyncFunction }
      val ctx = context
      try {
        // Deletion is queued on the download executor, so it waits behind any download already
        // queued or running.
        downloads.execute {
          SherpaModels.delete(ctx, spec)
          promise.resolve(null)
        }
      } catch (e: RejectedExecutionException) { // 模块已释放，下载线程已停
        promise.resolve(null)
      }
    }

    AsyncFunction("transcribe") { jobId: String, model: String, path: String, language: String, promise: Promise ->
      // 模型没装好就直接拒绝，不入队
      val spec = SherpaModels.spec(model)
      val ctx = context
      if (spec == null || !SherpaModels.ready(ctx, spec)) {
        promise.reject("ERR_UNDERTONE_WHISPER_MODEL", "本地模型还没装好：$model", null); return@AsyncFunction
      }
      val flag = AtomicBoolean(false)
      // The flag is registered before queueing, so cancel also works while the job is still
      // waiting behind another transcription.
      jobs[jobId] = flag
      try {
        work.execute {
          try {
            promise.resolve(transcribe(ctx, jobId, spec, path, language, flag))
          } catch (e: SherpaModels.Cancelled) {
            promise.reject("ERR_UNDERTONE_WHISPER_CANCELLED", "取消了转写", e)
          } catch (e: Throwable) {
            Log.w(TAG, "[Undertone] 本地转写失败：${e.message}")
            promise.reject("ERR_UNDERTONE_WHISPER_TRANSCRIBE", "本地转写失败：${e.message}", e)
          } finally {
            jobs.remove(jobId)
          }
        }
      } catch (e: RejectedExecutionException) { // 模块已释放，转写线程已停
        jobs.remove(jobId)
        promise.reject("ERR_UNDERTONE_WHISPER_CANCELLED", "模块已释放", e)
      }
    }

    Function("cancel") { jobId: String ->
      jobs[jobId]?.set(true)
    }

    // 模块销毁：取消所有下载和转写，停掉两条线程
    OnDestroy {
      for (c in downloading.values) c.set(true)
      for (c in jobs.values) c.set(true)
      downloads.shutdown()
      work.shutdown()
    }
  }

  /**
   * Runs on the work executor. It builds the recognizer and the VAD, streams decoded audio through
   * both, and returns a map for JS. The catch block releases whatever native objects were already
   * built, then rethrows.
   */
  private fun transcribe(
    ctx: Context, id: String, spec: SherpaModels.Spec, path: String, language: String,
    cancelled: AtomicBoolean,
  ): Map<String, Any> {
    val started = SystemClock.elapsedRealtime()
    val lang = Pieces.baseLang(language)
    val audioPath = File(path.removePrefix("file://")).path
    val decoder = AudioDecoder(audioPath)
    val pieces = ArrayList<Pieces.Piece>()
    val speech = ArrayList<List<Double>>() // 每段语音在全音轨上的 [startMs, endMs]
    var computeMs = 0L // 只计识别耗时
    var peakMem = 0L

    // Available cores minus two, clamped to 1–4. For example, 8 cores give 4 threads, 4 cores give
    // 2, and 2 cores give 1.
    val numThreads = max(1, min(4, Runtime.getRuntime().availableProcessors() - 2))
    var vad: Vad? = null
    var whisper: OfflineRecognizer? = null
    try {
    val modelDir = SherpaModels.dirOf(ctx, spec)
    val modelConfig =
      if (spec.id == "sensevoice") {
        // SenseVoice：单文件模型，支持的语言直接指定，否则自动识别
        val senseModel = File(modelDir, "model.int8.onnx").path
        // Any language outside this set falls back to SenseVoice's automatic detection.
        val lid = if (lang in setOf("zh", "en", "ja", "ko", "yue")) lang else "auto"
        OfflineModelConfig(
          senseVoice =
            OfflineSenseVoiceModelConfig(senseModel, language = lid, useInverseTextNormalization = true),
          tokens = File(modelDir, "tokens.txt").path,
          numThreads = numThreads,
          debug = false,
          provider = "cpu",
        )
      } else {
        // NeMo transducer：encoder/decoder/joiner 三个文件
        OfflineModelConfig(
          transducer =
            OfflineTransducerModelConfig(
              encoder = File(modelDir, "encoder.int8.onnx").path,
              decoder = File(modelDir, "decoder.int8.onnx").path,
              joiner = File(modelDir, "joiner.int8.onnx").path,
            ),
          tokens = File(modelDir, "tokens.txt").path,
          modelType = "nemo_transducer",
          numThreads = numThreads,
          debug = false,
          provider = "cpu",
        )
      }
    val recognizer =
      try {
        OfflineRecognizer(
          assetManager = null,
          config =
            OfflineRecognizerConfig(
              featConfig = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80),
              modelConfig = modelConfig,
              decodingMethod = "greedy_search",
            ),
        )
      } catch (e: Throwable) {
        // Native load errors are wrapped with a load-failed prefix in the message, and surface to
        // JS through the transcribe rejection.
        throw IllegalStateException("load-failed：${e.message}", e)
      }
    whisper = recognizer

    // SenseVoice 遇到日、中、韩语时 VAD 阈值放低到 0.2，其余为 0.5
    val speechThreshold =
      if (spec.id == "sensevoice") {
        if (lang in setOf("ja", "zh", "ko")) 0.2f else 0.5f
      } else 0.5f
    val vadConfig =
      VadModelConfig(
        sileroVadModelConfig =
          SileroVadModelConfig(
            model = "silero_vad.onnx",
            threshold = speechThreshold,
            minSilenceDuration = 0.5f,
            minSpeechDuration = 0.25f,
            windowSize = VAD_WINDOW,
            maxSpeechDuration = 30f,
          ),
        sampleRate = SAMPLE_RATE,
        numThreads = 1,
        provider = "cpu",
        debug = false,
      )
    val speechVad =
      try {
        // The VAD model is loaded by file name from the app's assets, not from the model
        // directory.
        Vad(assetManager = ctx.assets, config = vadConfig)
      } catch (e: Throwable) {
        throw IllegalStateException("load-failed：${e.message}", e)
      }
    vad = speechVad

    // Pops every segment the VAD has completed. Cancellation is checked before each segment is
    // recognised. seg.start counts samples: start 48000 gives 3000 ms, and 8000 samples then give
    // an end of 3500 ms. computeMs counts only recognition time, and getPss reports kilobytes.
    fun drain() {
      while (!speechVad.empty()) {
        if (cancelled.get()) throw SherpaModels.Cancelled()
        val seg = speechVad.front()
        speechVad.pop()
        val startMs = seg.start * 1000L / SAMPLE_RATE
        val endMs = startMs + seg.samples.size * 1000L / SAMPLE_RATE
        val segStart = SystemClock.elapsedRealtime()
        val stream = recognizer.createStream()
        try {
          stream.acceptWaveform(seg.samples, SAMPLE_RATE)
          recognizer.decode(stream)
          val result = recognizer.getResult(stream)
          // An empty durations array becomes null, the same as having no durations at all.
          val durations = result.durations?.takeIf { it.isNotEmpty() }
          pieces.addAll(Pieces.segmentPieces(result.tokens, result.timestamps, durations, startMs, endMs))
        } finally {
          // Each segment gets its own stream, released even if decoding throws.
          stream.release()
        }
        computeMs += SystemClock.elapsedRealtime() - segStart
        speech.add(listOf(startMs.toDouble(), endMs.toDouble()))
        peakMem = max(peakMem, Debug.getPss())
      }
    }

    // 解码出的采样先攒进缓冲，攒够一个 Silero 窗（512）就送进 VAD
    val window = FloatArray(VAD_WINDOW)
    var fill = 0
    var lastPct = -1
    decoder.run(cancelled) { pcm, usDone ->
      var offset = 0
      while (offset < pcm.size) {
        // Decoded chunks of any size are split across windows. For example, with fill 400 and a
        // 300-sample chunk, 112 samples complete the window, which is sent and drained, and the
        // other 188 start the next window.
        val take = min(VAD_WINDOW - fill, pcm.size - offset)
        System.arraycopy(pcm, offset, window, fill, take)
        fill += take
        offset += take
        if (fill == VAD_WINDOW) {
          speechVad.acceptWaveform(window)
          fill = 0
          drain()
        }
      }
      if (decoder.durationUs > 0) {
        // Progress is capped at 99 here; 1.0 is sent only after all segments are recognised. For
        // example, 30 s done of 120 s gives 25.
        val pct = ((usDone * 100) / decoder.durationUs).toInt().coerceIn(0, 99)
        if (pct != lastPct) {
          lastPct = pct
          sendEvent("onProgress", mapOf("id" to id, "fraction" to pct / 100.0))
        }
      }
    }
    // The leftover tail is sent as a copy of exactly fill samples. flush then makes the VAD emit
    // any segment still open, and the final drain recognises it.
    if (fill > 0) speechVad.acceptWaveform(window.copyOf(fill))
    speechVad.flush()
    drain()
    } catch (e: Throwable) {
      // 失败或取消时释放已建好的 VAD 和识别器，再关掉解码器
      vad?.release()
      whisper?.release()
      decoder.close()
      throw e
    }

    // The success path releases the same objects as the catch block, once all segments are
    // recognised.
    vad?.release()
    whisper?.release()
    decoder.close()

    val words = Pieces.piecesToWords(pieces, lang)

    val durationSec = decoder.durationUs / 1_000_000.0
    val totalMs = SystemClock.elapsedRealtime() - started
    Log.i(TAG, "[Undertone] 本地转写（${spec.id}，$lang，$numThreads 线程）：音频 ${"%.1f".format(durationSec)} 秒，用时 ${totalMs / 1000.0} 秒（识别 ${computeMs / 1000.0} 秒），${speech.size} 段、${words.size} 个词，最高 PSS ${peakMem / 1024} MB")

    sendEvent("onProgress", mapOf("id" to id, "fraction" to 1.0))
    // "segments" and "words" are always empty lists. Word timing is returned under "timed", and
    // VAD speech ranges in ms under "speech".
    return mapOf(
      "language" to lang,
      "duration" to durationSec,
      "segments" to emptyList<Any>(),
      "words" to emptyList<Any>(),
      "timed" to words.map {
        mapOf("text" to it.text, "start" to it.start.toDouble(), "end" to it.end.toDouble(), "space" to it.space)
      },
      "speech" to speech,
    )
  }

  companion object {
    private const val TAG = "UndertoneWhisper"
    /**
     * The recognizer features, the VAD config and every sample-to-ms conversion in drain all
     * assume this rate.
     */
    private const val SAMPLE_RATE = 16000
    // Silero VAD 一次吃 512 个采样（32ms）
    private const val VAD_WINDOW = 512
  }
}
