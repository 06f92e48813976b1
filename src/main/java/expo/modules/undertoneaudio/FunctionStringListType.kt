package expo.modules.undertoneaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionStringListType : () -> KType {
  /**
   * The List<String> type: the List class with String as its argument.
   */
  override fun invoke(): KType = typeOf<List<String>>()
}
