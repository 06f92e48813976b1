package expo.modules.undertoneaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionIntType : () -> KType {
  /**
   * Non-null Int: its classifier's Java class is primitive int, not java.lang.Integer.
   */
  override fun invoke(): KType = typeOf<Int>()
}
