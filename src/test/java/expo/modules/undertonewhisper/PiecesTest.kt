package expo.modules.undertonewhisper

import expo.modules.undertonewhisper.Pieces.Piece
import org.junit.Assert.assertEquals
import org.junit.Test

class PiecesTest {
  private fun words(language: String, vararg pieces: String) =
    Pieces.piecesToWords(pieces.mapIndexed { i, p -> Piece(p, i * 100L, i * 100L + 90) }, language)
      .map { "${if (it.space) "_" else ""}${it.text}@${it.start}-${it.end}" }

  @Test
  fun piecesToWordsSpaced() {
    // Special tokens go, leading punctuation is dropped, "," ends a word, pieces without a space join.
    assertEquals(
      listOf("Hel,@100-390", "_lo@400-490", "_world.@500-690"),
      words("en-US", "<|en|>", "Hel", "▁", ",", "lo", "▁world", "."),
    )
    assertEquals(listOf("Hi@100-190", "_there@300-390"), words("fr", "…", "▁Hi", " ", "there"))
  }

  @Test
  fun piecesToWordsCjk() {
    // One word a character; adjacent Latin letters join unless a space came first; punctuation attaches.
    assertEquals(
      listOf("日@0-90", "本@0-90", "AI。@100-290", "_B@300-390", "語@400-490"),
      words("ja", "日本", "AI", "。", "▁B", "語"),
    )
    assertEquals(listOf("你@0-90", "好，@100-290"), words("zh_TW", "你", "好", "，"))
    assertEquals(listOf("是@0-90"), words("", "是"))
  }

  private fun pieces(timestamps: FloatArray, durations: FloatArray?, from: Long, to: Long) =
    Pieces.segmentPieces(Array(timestamps.size) { "t$it" }, timestamps, durations, from, to).map { "${it.start}-${it.end}" }

  @Test
  fun segmentPieces() {
    // Without durations: up to the next start, at most SV_CHAR_MS; the last ends by the segment end.
    assertEquals(listOf("1500-1550", "1550-1670", "1900-2000"), pieces(floatArrayOf(0.5f, 0.55f, 0.9f), null, 1000, 2000))
    // With durations: start + duration; a zero duration falls back; everything clamped into the segment.
    assertEquals(listOf("1500-1800", "1550-1670", "2000-2000"), pieces(floatArrayOf(0.5f, 0.55f, 1.5f), floatArrayOf(0.3f, 0f, 0.2f), 1000, 2000))
    assertEquals(listOf("1000-1120"), Pieces.segmentPieces(arrayOf("x"), FloatArray(0), null, 1000, 2000).map { "${it.start}-${it.end}" })
    assertEquals(listOf("1990-2000"), pieces(floatArrayOf(0.99f), floatArrayOf(0.5f), 1000, 2000))
  }
}
