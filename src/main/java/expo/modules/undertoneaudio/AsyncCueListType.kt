package expo.modules.undertoneaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncCueListType : () -> KType {
  /**
   * The List<CueTimeRecord> type: the List class with CueTimeRecord as its argument.
   */
  override fun invoke(): KType = typeOf<List<CueTimeRecord>>()
}
