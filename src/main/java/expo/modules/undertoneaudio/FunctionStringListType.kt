package expo.modules.undertoneaudio

import unnamed.ParameterizedTypeFactory
import unnamed.TypeDescriptor
import unnamed.TypeProvider

object FunctionStringListType : TypeProvider {
  /**
   * List<String> descriptor: String as the element class, List as the container.
   */
  override fun invoke(): TypeDescriptor =
      ParameterizedTypeFactory.typeOf(String::class.java, List::class.java)
}
