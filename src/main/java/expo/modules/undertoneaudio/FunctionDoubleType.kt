package expo.modules.undertoneaudio

import unnamed.TypeDescriptor
import unnamed.TypeFactory
import unnamed.TypeProvider

object FunctionDoubleType : TypeProvider {
  /**
   * Double::class.java is primitive double, matching the AsyncDoubleType descriptor.
   */
  override fun invoke(): TypeDescriptor = TypeFactory.typeOf(Double::class.java)
}
