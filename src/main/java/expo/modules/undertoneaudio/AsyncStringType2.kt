package expo.modules.undertoneaudio

import unnamed.TypeDescriptor
import unnamed.TypeFactory
import unnamed.TypeProvider

object AsyncStringType2 : TypeProvider {
  /**
   * Returns the same String descriptor that AsyncStringType builds.
   */
  override fun invoke(): TypeDescriptor = TypeFactory.typeOf(String::class.java)
}
