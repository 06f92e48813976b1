package expo.modules.undertoneaudio

import unnamed.TypeDescriptor
import unnamed.TypeFactory
import unnamed.TypeProvider

object FunctionIntType : TypeProvider {
  /**
   * Int::class.java resolves to the primitive int class, not java.lang.Integer.
   */
  override fun invoke(): TypeDescriptor = TypeFactory.typeOf(Int::class.java)
}
