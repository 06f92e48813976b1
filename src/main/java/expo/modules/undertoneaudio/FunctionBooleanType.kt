package expo.modules.undertoneaudio

import unnamed.TypeDescriptor
import unnamed.TypeFactory
import unnamed.TypeProvider

object FunctionBooleanType : TypeProvider {
  /**
   * Boolean::class.java is the primitive boolean class, not java.lang.Boolean.
   */
  override fun invoke(): TypeDescriptor = TypeFactory.typeOf(Boolean::class.java)
}
