/*
 * Describes the installable speech models and checks whether the device can run one. It downloads
 * and verifies each model's files into a per-model directory and reports install state. Each Spec
 * lists its files with exact sizes and SHA-256 digests. download fetches missing or mismatched
 * files, trying three hosts in order, through fetch, which streams into a .part file, hashes as it
 * writes and renames only on a full match. The .verified marker is deleted at the start of
 * download and written only after every file is in place. ready checks that marker plus file
 * sizes, and delete removes the whole directory.
 */
package expo.modules.undertonewhisper

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * sherpa-onnx(SenseVoice / Parakeet)模型的安装与校验。
 *
 * 每个模型装在自己的子目录:
 *
 *   filesDir/sherpa-onnx/<dir>/
 *       <所有 .onnx/.txt>
 *       .verified
 */
internal object SherpaModels {

  private const val GB = 1024L * 1024 * 1024
  private const val OWN_SITE = "https://models.example/sherpa-onnx/"
  private const val MIRROR_SITE = "https://modelscope.cn/models/example-user/speech-models/resolve/master/sherpa-onnx/"

  /**
   * Thrown from inside the fetch read loop; download rethrows it at once instead of trying the
   * next host.
   */
  class Cancelled : Exception("取消了")
  /** 磁盘空间不够。 */
  class NoSpace(detail: String) : Exception("no-space：$detail")

  internal class FileEntry(
    val name: String,
    val bytes: Long,
    val sha256: String,
  )

  internal class Spec(
    val id: String,
    val dir: String,
    val hf: String,
    val files: List<FileEntry>,
    val minRamBytes: Long,
  ) {
    /**
     * Denominator for the progress fraction reported by download.
     */
    val totalBytes: Long get() = files.sumOf { it.bytes }
  }

  /**
   * Keyed by id, so spec() returns null for any unknown model name.
   */
  val SPECS: Map<String, Spec> = listOf(
    Spec(
      id = "sensevoice",
      dir = "sherpa-onnx-sense-voice-zh-en-ja-ko-yue-int8-2024-07-17",
      hf = "example-author/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17",
      files = listOf(
        FileEntry("model.int8.onnx", 239_233_841L, "c71f0ce00bec95b07744e116345e33d8cbbe08cef896382cf907bf4b51a2cd51"),
        FileEntry("tokens.txt",          315_894L, "f449eb28dc567533d7fa59be34e2abca8784f771850c78a47fb731a31429a1dc"),
      ),
      minRamBytes = 3L * GB,
    ),
    Spec(
      id = "parakeet",
      dir = "sherpa-onnx-nemo-parakeet-tdt-0.6b-ultra-int8",
      hf = "example-author/sherpa-onnx-nemo-parakeet-tdt-0.6b-ultra-int8",
      files = listOf(
        FileEntry("encoder.int8.onnx", 652_282_345L, "b43072e1b721f18a3df03fcfeb763ff7c4debdf29843598a3aba2f703e2780a3"),
        FileEntry("decoder.int8.onnx",  11_845_274L, "1fab98fe6c12aded87d2da66272cc9e148d0a0044ce3850a12fe56302ec4a922"),
        FileEntry("joiner.int8.onnx",    6_355_277L, "8a71aaccfdba3d451775507a889afd2257d2e754463fd81095a8c8f290f924c2"),
        FileEntry("tokens.txt",             93_939L, "d58544679ea4bc6ac563d1f545eb7d474bd6cfa467f0a6e2c1dc1c7d37e3c35d"),
      ),
      minRamBytes = 5L * GB,
    ),
  ).associateBy { it.id }

  fun spec(model: String): Spec? = SPECS[model]

  /** 设备吃不吃得下(CPU 架构 + 内存)。 */
  fun deviceSupports(context: Context, model: String): Boolean {
    val spec = spec(model) ?: return false
    // Requires 64-bit ARM; if the memory service is unavailable, totalMem stays 0 and the check
    // fails.
    if (!Build.SUPPORTED_ABIS.contains("arm64-v8a")) return false
    val mem = ActivityManager.MemoryInfo()
    context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(mem)
    return mem.totalMem >= spec.minRamBytes
  }

  fun dirOf(context: Context, spec: Spec): File =
    File(File(context.filesDir, "sherpa-onnx"), spec.dir)

  fun ready(context: Context, spec: Spec): Boolean {
    val dir = dirOf(context, spec)
    if (!markerOf(context, spec).exists()) return false
    // Compares sizes only, not hashes, so it stays cheap; the marker shows that hashes were
    // checked at install.
    return spec.files.all { File(dir, it.name).length() == it.bytes }
  }

  fun bytesOf(context: Context, spec: Spec): Long {
    val dir = dirOf(context, spec)
    if (!dir.exists()) return 0L
    // Sums top-level entries, including any leftover .part file and the marker.
    return dir.listFiles()?.sumOf { it.length() } ?: 0L
  }

  fun delete(context: Context, spec: Spec) { dirOf(context, spec).deleteRecursively() }

  private fun markerOf(context: Context, spec: Spec): File = File(dirOf(context, spec), ".verified")

  private const val SPACE_MARGIN_BYTES = 64L * 1024 * 1024

  /** 可用空间不够(含余量)就抛 [NoSpace];读不到可用空间就不拦。 */
  private fun checkSpace(dir: File, needBytes: Long) {
    val avail = try {
      StatFs(dir.path).availableBytes
    } catch (e: Exception) { return } // 读不到就不卡，让下载本身的 ENOSPC 兜底
    // Example: a 652,282,345-byte file needs about 622 MB plus the 64 MB margin free.
    if (avail < needBytes + SPACE_MARGIN_BYTES) throw NoSpace("需要 ${needBytes / (1024 * 1024)} MB，剩余 ${avail / (1024 * 1024)} MB")
  }

  /** 下载一个文件到 .part,边读边算 SHA-256;大小和校验和都对才改名成目标文件。 */
  private fun fetch(url: String, file: FileEntry, dest: File, cancelled: AtomicBoolean, progress: (Long) -> Unit) {
    val tmp = File(dest.parentFile, dest.name + ".part")
    // Clears a leftover partial file from an earlier failed attempt.
    tmp.delete()
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 15_000
      readTimeout = 45_000
      instanceFollowRedirects = true
    }
    try {
      // A non-2xx status throws, and download moves on to the next host.
      if (conn.responseCode !in 200..299) throw IllegalStateException("${file.name}：$url 回 ${conn.responseCode}")
      val sha = MessageDigest.getInstance("SHA-256")
      var got = 0L
      var reported = 0L
      conn.inputStream.use { input ->
        FileOutputStream(tmp).use { out ->
          val buf = ByteArray(256 * 1024)
          while (true) {
            if (cancelled.get()) throw Cancelled()
            val n = input.read(buf)
            if (n < 0) break
            got += n
            // Stops early when the body is already longer than expected, so an oversized response
            // is never fully written.
            if (got > file.bytes) throw IllegalStateException("${file.name} 比应有的大：$url")
            out.write(buf, 0, n)
            sha.update(buf, 0, n)
            // Reports at most once per 2 MiB of this file; the value is this file's bytes, and
            // download adds the finished files.
            if (got - reported >= 2L * 1024 * 1024) { reported = got; progress(got) }
          }
        }
      }
      if (got != file.bytes) throw IllegalStateException("${file.name} 大小不对：$got（应为 ${file.bytes}）")
      val digest = sha.digest().joinToString("") { "%02x".format(it) }
      if (digest != file.sha256) throw IllegalStateException("${file.name} 校验和不对：$digest")
      // Renaming only after size and hash match means dest is never filled with unverified bytes
      // by this call.
      if (!tmp.renameTo(dest)) throw IllegalStateException("${file.name} 改不了名")
      progress(got)
    } catch (e: Exception) {
      // The partial file is removed on any failure, including Cancelled, before the exception
      // propagates.
      tmp.delete()  // 写一半的垃圾
      throw e
    } finally {
      conn.disconnect()
    }
  }

  /** 沿 cause 链找 ENOSPC / No space left / EDQUOT 的文案。 */
  private fun isNoSpace(e: Throwable): Boolean {
    // Walks the whole cause chain because the disk-full text may sit on a wrapped exception.
    var t: Throwable? = e
    while (t != null) {
      val msg = t.message.orEmpty()
      if (msg.contains("ENOSPC", ignoreCase = true)
        || msg.contains("No space left", ignoreCase = true)
        || msg.contains("EDQUOT", ignoreCase = true)) return true
      t = t.cause
    }
    return false
  }

  /** 整个文件算 SHA-256,返回小写十六进制。 */
  private fun sha256Of(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
      val buf = ByteArray(1024 * 1024)
      while (true) {
        val n = input.read(buf)
        if (n < 0) break
        digest.update(buf, 0, n)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  /** 只下缺的或校验不对的文件,三个站依次试;全部装好后写 .verified 标记。 */
  fun download(context: Context, spec: Spec, cancelled: AtomicBoolean, progress: (Double) -> Unit) {
    val dir = dirOf(context, spec).apply { mkdirs() }
    // Removing the marker first keeps ready() false if this download is interrupted partway.
    markerOf(context, spec).delete()
    var doneOthers = 0L

    for (f in spec.files) {
      val dest = File(dir, f.name)
      // Reads the whole existing file to hash it, so a file of the right size but with corrupt
      // content is fetched again.
      if (dest.length() == f.bytes && sha256Of(dest) == f.sha256) {
        doneOthers += f.bytes  // 大小和 hash 都对才算现成
        progress(doneOthers.toDouble() / spec.totalBytes)
        continue
      }
      // Space is checked per file, only for the one about to be downloaded.
      checkSpace(dir, f.bytes)  // 先量量放不放得下
      var ok = false
      var lastError: Throwable? = null
      // 自家站优先,失败依次换下一个
      val urls = listOf(
        "$OWN_SITE${spec.dir}/${f.name}",
        "$MIRROR_SITE${spec.dir}/${f.name}",
        "https://huggingface.co/${spec.hf}/resolve/main/${f.name}",
      )
      for (url in urls) {
        try {
          fetch(url, f, dest, cancelled) { bytes ->
            progress((doneOthers + bytes).toDouble() / spec.totalBytes)
          }
          ok = true
          break
        } catch (e: Cancelled) {
          throw e
        } catch (e: NoSpace) {
          throw e
        } catch (e: IOException) {
          lastError = e
          // A disk-full IOException becomes NoSpace and stops all hosts, since another host would
          // hit the same disk.
          if (isNoSpace(e)) throw NoSpace(e.message ?: "磁盘空间不足")
        } catch (e: Exception) {
          lastError = e
        }
      }
      // If every host fails, the last host's error is thrown.
      if (!ok) throw (lastError ?: IllegalStateException("${f.name} 三个站都没取到"))
      doneOthers += f.bytes
    }
    // Written only after every file has been verified or downloaded.
    markerOf(context, spec).writeText("ok")
    progress(1.0)
  }
}
