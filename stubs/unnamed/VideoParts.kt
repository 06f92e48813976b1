// Stand-in for Media3's player types under their short names (Player.Listener, MediaItem,
// PlaybackParameters, PlaybackException, TrackSelectionParameters, Tracks and groups, Format,
// ColorInfo, the HLS manifest, the ExoPlayer, MimeTypes) and for expo-video's internals (player
// events, track selections, property holders, track conversion), as the unnamed pieces name them.
// Called members only.
package unnamed

import android.net.Uri
import expo.modules.video.records.AudioTrack
import expo.modules.video.records.SubtitleTrack
import expo.modules.video.records.VideoSource

interface lf6 {
  fun onIsPlayingChanged(isPlaying: Boolean) {}
  fun onMediaItemTransition(mediaItem: z95?, reason: Int) {}
  fun onPlaybackParametersChanged(parameters: ze6) {}
  fun onPlaybackStateChanged(state: Int) {}
  fun onPlayerErrorChanged(error: xe6?) {}
  fun onTrackSelectionParametersChanged(parameters: u89) {}
  fun onTracksChanged(tracks: d99) {}
  fun onVolumeChanged(volume: Float) {}
}

class z95

data class ze6(val speed: Float, val pitch: Float)

class xe6(message: String) : Exception(message)

class u89

/** A format: id, mime type, peak and average bitrate, frame rate, colour info, size. */
class s93(
  @JvmField val a: String?,
  @JvmField val n: String?,
  @JvmField val h: Int = -1,
  @JvmField val i: Int = -1,
  @JvmField val y: Float = -1f,
  @JvmField val D: z41? = null,
  @JvmField val width: Int = -1,
  @JvmField val height: Int = -1,
)

class z41(@JvmField val c: Int)

/** A track group: its formats and which are selected. */
class c99(private val formats: List<s93>, private val selected: BooleanArray) {
  @JvmField val a = formats.size

  fun a(index: Int) = formats[index]

  fun b(index: Int) = selected[index]
}

class w1(private val it: ListIterator<c99>) : Iterator<c99> by it

class TrackGroups(private val groups: List<c99>) {
  fun listIterator(index: Int) = w1(groups.listIterator(index))
}

class d99(groups: List<c99>) {
  @JvmField val a = TrackGroups(groups)
}

/** An HLS-style manifest: one adaptation set of representations (their URL and format). */
class vo3(@JvmField val a: Uri, @JvmField val b: s93)

class wo3(@JvmField val e: Iterable<vo3>)

class ho3(@JvmField val a: wo3?)

/** The player: its state, duration, live flag, manifest and error, on the thread that built it. */
class qo2 {
  class Info {
    @JvmField var f: xe6? = null
  }

  private val thread = Thread.currentThread()
  @JvmField val s0 = Info()
  @JvmField var durationMs = 0L
  @JvmField var live = false
  @JvmField var state = 1
  @JvmField var manifest: Any? = null

  fun B() = check(Thread.currentThread() === thread) { "Player is accessed on the wrong thread" }

  fun getDuration() = durationMs

  fun isCurrentMediaItemLive() = live

  fun getPlaybackState() = state

  fun getCurrentManifest() = manifest
}

object l74 {
  @JvmStatic fun k(a: Any?, b: Any?) = a == b
}

object sj5 {
  @JvmStatic fun o(mimeType: String?) = mimeType != null && mimeType.startsWith("video/")
}

/** A property of the player, by name. */
class mg4(@JvmField val name: String)

/** A property's value; [a] with the property sets it. */
class SourceHolder(@JvmField var a: Any?) {
  fun a(property: mg4, value: Any?) {
    a = value
  }
}

/** One kind of track: the tracks on offer ([z]), the selected format ([x]), and whether selection is applied. */
class TrackSelectionState {
  @JvmField var x: s93? = null
  @JvmField var z = ArrayList<Any?>()
  @JvmField var applied: Boolean? = null

  fun z(apply: Boolean) {
    applied = apply
  }
}

object sl8 {
  @JvmStatic fun a(format: s93?): SubtitleTrack? = format?.a?.let { SubtitleTrack(it) }
}

object y30 {
  @JvmStatic fun a(format: s93?): AudioTrack? = format?.a?.let { AudioTrack(it) }
}

open class PlayerEvent

data class TrackParametersChangedEvent(val parameters: u89) : PlayerEvent()
data class SubtitleTrackChangedEvent(val current: SubtitleTrack?, val previous: SubtitleTrack?) : PlayerEvent()
data class AudioTrackChangedEvent(val current: AudioTrack?, val previous: AudioTrack?) : PlayerEvent()
data class TracksChangedEvent(val tracks: d99) : PlayerEvent()
data class SourceLoadedEvent(val source: VideoSource?, val duration: Double, val videoTracks: List<*>, val currentVideoTracks: List<*>, val currentAudioTracks: List<*>) : PlayerEvent()
data class VideoTracksChangedEvent(val current: List<*>, val previous: List<*>) : PlayerEvent()
data class AudioTracksChangedEvent(val current: List<*>, val previous: List<*>) : PlayerEvent()
