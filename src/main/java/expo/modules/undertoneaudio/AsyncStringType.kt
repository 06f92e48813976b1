package expo.modules.undertoneaudio

import unnamed.TypeDescriptor
import unnamed.TypeFactory
import unnamed.TypeProvider

object AsyncStringType : TypeProvider {
  /**
   * Supplies the String type descriptor built by TypeFactory from String's class.
   */
  override fun invoke(): TypeDescriptor = TypeFactory.typeOf(String::class.java)
}
