package expo.modules.undertoneaudio

import unnamed.TypeDescriptor
import unnamed.TypeFactory
import unnamed.TypeProvider

object AsyncDoubleType : TypeProvider {
  /**
   * Double::class.java is the primitive double class, not java.lang.Double.
   */
  override fun invoke(): TypeDescriptor = TypeFactory.typeOf(Double::class.java)
}
