// The phone's part for UndertoneWhisper (hooked from Host in Example.kt): what a phone's media
// framework and storage hold, under Robolectric.
import android.media.AudioFormat
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

class WhisperHost {
  private val registered = HashSet<String>()

  /**
   * A phone's extractor finds one "audio/raw" track in a 16-bit PCM WAV file, and its raw decoder
   * hands that PCM through: both given to Robolectric for the file at [path] (once). Any other
   * file is left alone, so the extractor finds no track in it.
   */
  fun register(path: String) {
    val file = File(path.removePrefix("file://"))
    if (!file.isFile || !registered.add(file.path)) return
    val wav = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    if (wav.remaining() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) return // RIFF … WAVE
    var channels = 0
    var rate = 0
    var bits = 0
    var data: ByteArray? = null
    var at = 12
    while (at + 8 <= wav.limit()) {
      val size = wav.getInt(at + 4)
      when (wav.getInt(at)) {
        0x20746d66 -> { // "fmt "
          channels = wav.getShort(at + 10).toInt()
          rate = wav.getInt(at + 12)
          bits = wav.getShort(at + 22).toInt()
        }
        0x61746164 -> data = wav.array().copyOfRange(at + 8, minOf(wav.limit(), at + 8 + size)) // "data"
      }
      at += 8 + size + (size and 1)
    }
    val pcm = data ?: return
    if (bits != 16 || channels <= 0 || rate <= 0) return
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels).apply {
      setLong(MediaFormat.KEY_DURATION, pcm.size / (2L * channels) * 1_000_000L / rate)
      setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
    }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, pcm)
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(65536, 65536) { input, output -> output.put(input) })
  }
}
