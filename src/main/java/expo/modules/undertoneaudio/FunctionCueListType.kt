package expo.modules.undertoneaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionCueListType : () -> KType {
  /**
   * Gives the same List<CueTimeRecord> type that AsyncCueListType does.
   */
  override fun invoke(): KType = typeOf<List<CueTimeRecord>>()
}
