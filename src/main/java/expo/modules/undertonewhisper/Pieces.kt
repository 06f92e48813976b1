/*
 * Turns recognizer token output into timed pieces and then into display words. segmentPieces takes
 * one segment's token strings and relative timestamps in seconds and gives each token absolute
 * start and end milliseconds inside the segment's range. piecesToWords then drops special tokens,
 * attaches punctuation to the previous word, and builds words. Non-CJK words are split at leading
 * spaces; ja, zh and yue text gets one word per character.
 */
package expo.modules.undertonewhisper

import kotlin.math.roundToLong

/**
 * 词级时间戳的纯函数部分:pieces → 词、段内逐 token 的时间。
 */
object Pieces {

  /** 一个 token、绝对毫秒(段起点已加上)。 */
  class Piece(val piece: String, val start: Long, val end: Long)

  /** 一个词:text、绝对毫秒;space=true 表示前面有空格。 */
  class Word(var text: String, val start: Long, var end: Long, val space: Boolean)

  // 没给时长时,每个 token 按这么长算
  const val SV_CHAR_MS: Long = 120

  private val PUNCT = Regex("^[\\p{P}\\p{S}]+$")
  private val SPECIAL = Regex("^<\\|.*\\|>$")
  private val LEADING = Regex("^[\\s▁]+")
  private val BREAKING = setOf(",", ".", "!", "?", ";", ":", "…", "。", "、", "，", "！", "？", "；", "：")

  /**
   * Keeps only the part before the first '-' or '_', so " zh-TW " gives "zh"; a blank tag falls
   * back to "ja".
   */
  fun baseLang(lang: String): String {
    val s = lang.trim().lowercase()
    if (s.isEmpty()) return "ja"
    return s.split('-', '_')[0]
  }

  private fun unspaced(lang: String) = baseLang(lang) in setOf("ja", "zh", "yue")

  // 词界:非 CJK 按前导空格切;CJK 逐字切,相连的拉丁字母并成一个词。
  fun piecesToWords(pieces: List<Piece>, language: String): List<Word> {
    val cjk = unspaced(language)
    val words = mutableListOf<Word>()
    var pendingGap = false

    for (p in pieces) {
      if (SPECIAL.matches(p.piece)) continue
      // A leading whitespace or '▁' marks the start of a new word; it is read before LEADING
      // strips it.
      val gap = (p.piece.firstOrNull()?.isWhitespace() == true) || p.piece.firstOrNull() == '▁'
      val piece = p.piece.replace(LEADING, "")
      if (piece.isEmpty()) {
        // 只有空白的 token:下一个词前面算有空格
        pendingGap = true
        continue
      }
      val last = words.lastOrNull()
      if (PUNCT.matches(piece)) {
        // Punctuation before any word has nothing to attach to, so it is dropped.
        if (last == null) continue
        last.text += piece
        last.end = maxOf(last.end, p.end)
        // Outside CJK, a breaking mark forces the next token to start a new word even without a
        // leading space, so "Hello,"+"there" stays two words; CJK never sets the flag here.
        pendingGap = !cjk && (BREAKING.contains(piece.last().toString()))
        continue
      }
      val boundary = pendingGap
      pendingGap = false
      if (cjk) {
        var i = 0
        while (i < piece.length) {
          val codePoint = piece.codePointAt(i)
          val ch = String(Character.toChars(codePoint))
          i += Character.charCount(codePoint)
          // Only ASCII letters count as Latin; runs of them merge into one word unless a gap
          // separates them. For example, "A","B" become "AB" and "今天" becomes "今" and "天", both
          // carrying the token's start and end.
          val latin = ch.length == 1 && (ch[0] in 'A'..'Z' || ch[0] in 'a'..'z')
          val prevWord = words.lastOrNull()
          val prevChar = prevWord?.text?.lastOrNull()
          if (latin && prevWord != null && (prevChar in 'A'..'Z' || prevChar in 'a'..'z')) {
            if (!gap && !boundary) {
              prevWord.text += ch
              prevWord.end = p.end
              continue
            }
          }
          words.add(Word(ch, p.start, p.end, latin && (gap || boundary) && words.isNotEmpty()))
        }
      } else if (!gap && !boundary && last != null) {
        last.text += piece
        last.end = maxOf(last.end, p.end)
      } else {
        words.add(Word(piece, p.start, p.end, words.isNotEmpty()))
      }
    }
    return words
  }

  // 段内还原逐 token 的时间:
  //   时长 > 0:结尾 = 起点 + 时长
  //   否则:钳到下一 token 的起点,最多 SV_CHAR_MS
  // 起点和结尾都钳在 to 之内。
  fun segmentPieces(tokens: Array<String>, timestamps: FloatArray, durations: FloatArray?, from: Long, to: Long): List<Piece> {
    fun rel(idx: Int): Long {
      // A missing timestamp counts as 0, so that token starts at from.
      val t = if (idx in timestamps.indices) timestamps[idx] else 0f
      return from + (t * 1000f).roundToLong()
    }

    return tokens.mapIndexed { idx, piece ->
      val start = minOf(to, rel(idx))
      val dur = durations?.getOrNull(idx)
      // The last token's neighbour start is the segment end.
      val nextStart = if (idx + 1 < tokens.size) rel(idx + 1) else to
      val end = if (dur != null && dur > 0f) {
        (dur * 1000f).roundToLong() + start
      } else {
        // Example with from=1000, to=3000, timestamps [0.5, 0.6] and no durations: token 0 runs
        // 1500–1600, capped by the next start; token 1 runs 1600–1720, capped by SV_CHAR_MS.
        minOf(nextStart, start + SV_CHAR_MS)
      }
      // The end is clamped to to but never below start, so every piece has a duration of zero or
      // more.
      Piece(piece, start, maxOf(start, minOf(to, end)))
    }
  }
}
