/*
 * Checks that AudioDecoder.mixDown averages interleaved channels, from 16-bit or float PCM, into
 * one float sample per frame. It also checks that Resampler turns 48, 8 and 44.1 kHz input into 16
 * kHz output across chunk boundaries; at 44.1 kHz the step is 44100/16000 = 2.75625, so a linear
 * ramp 0..4 yields 0 and 2.75625 only.
 */
package expo.modules.undertonewhisper

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class AudioDecoderTest {
  @Test
  fun mixDown() {
    // Two 16-bit frames of two channels: 16384 and 0 scale to 0.5 and 0, averaging 0.25; -32768
    // and -16384 scale to -1 and -0.5, averaging -0.75.
    val pcm16 = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort(16384).putShort(0).putShort(-32768).putShort(-16384)
    assertArrayEquals(floatArrayOf(0.25f, -0.75f), AudioDecoder.mixDown(pcm16.flip(), 2, false), 1e-6f)
    val float = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.3f).putFloat(0.6f).putFloat(0.9f)
      .putFloat(-0.3f).putFloat(0f).putFloat(0f)
    // Three channels per frame: (0.3+0.6+0.9)/3 = 0.6 and (-0.3+0+0)/3 = -0.1.
    assertArrayEquals(floatArrayOf(0.6f, -0.1f), AudioDecoder.mixDown(float.flip(), 3, true), 1e-6f)
  }

  @Test
  fun resamplesAcrossChunks() {
    // 48 kHz: every third sample, wherever the chunks split.
    val down = AudioDecoder.Resampler(48_000)
    // The output rate is 16 kHz, so 48 kHz keeps one sample in three; the empty chunk and the
    // split at 4 must not disturb the position carried between pushes.
    val got = listOf(floatArrayOf(0f, 1f, 2f, 3f), floatArrayOf(4f), floatArrayOf(), floatArrayOf(5f, 6f, 7f, 8f, 9f))
      .map { down.push(it) }.reduce { a, b -> a + b }
    assertArrayEquals(floatArrayOf(0f, 3f, 6f, 9f), got, 0f)
    // 8 kHz: halfway values between samples, across the split too; the last waits for the next one.
    val up = AudioDecoder.Resampler(8_000)
    assertArrayEquals(floatArrayOf(0f, 1f, 2f), up.push(floatArrayOf(0f, 2f)), 0f)
    assertArrayEquals(floatArrayOf(3f, 4f, 2f, 0f), up.push(floatArrayOf(4f, 0f)), 0f)
    // 44.1 kHz: linear between neighbours.
    assertArrayEquals(floatArrayOf(0f, 2.75625f), AudioDecoder.Resampler(44_100).push(floatArrayOf(0f, 1f, 2f, 3f, 4f)), 1e-4f)
  }
}
