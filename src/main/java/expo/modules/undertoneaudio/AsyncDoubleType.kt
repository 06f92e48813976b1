package expo.modules.undertoneaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncDoubleType : () -> KType {
  /**
   * Non-null Double: its classifier's Java class is primitive double, not java.lang.Double.
   */
  override fun invoke(): KType = typeOf<Double>()
}
