// Stand-in for expo-video's records (expo.modules.video.records) the unnamed pieces build.
package expo.modules.video.records

import android.net.Uri
import unnamed.s93

/**
 * Holds only the URI; expo-video's record also carries DRM, metadata and headers.
 */
data class VideoSource(val uri: Uri?)

data class VideoSize(val width: Int, val height: Int) {
  constructor(format: s93) : this(format.width, format.height)
}

enum class VideoRange { SDR, PQ, HLG }

data class AudioTrack(val id: String)

data class SubtitleTrack(val id: String)

data class VideoTrack(
  val id: String, val url: Uri?, val size: VideoSize, val mimeType: String?, val isSelected: Boolean,
  val bitrate: Int?, val peakBitrate: Int?, val averageBitrate: Int?, val frameRate: Float?, val range: VideoRange,
  private val format: s93?,
) {
  fun getFormat() = format
}
