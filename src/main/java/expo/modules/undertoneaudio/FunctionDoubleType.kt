package expo.modules.undertoneaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionDoubleType : () -> KType {
  /**
   * Non-null Double, matching the AsyncDoubleType type.
   */
  override fun invoke(): KType = typeOf<Double>()
}
