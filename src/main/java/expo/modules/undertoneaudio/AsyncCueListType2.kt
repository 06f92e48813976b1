package expo.modules.undertoneaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncCueListType2 : () -> KType {
  /**
   * Gives the same List<CueTimeRecord> type as AsyncCueListType.
   */
  override fun invoke(): KType = typeOf<List<CueTimeRecord>>()
}
