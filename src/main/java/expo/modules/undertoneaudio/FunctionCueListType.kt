package expo.modules.undertoneaudio

import unnamed.ParameterizedTypeFactory
import unnamed.TypeDescriptor
import unnamed.TypeProvider

object FunctionCueListType : TypeProvider {
  /**
   * Builds the same List<CueTimeRecord> descriptor that AsyncCueListType does.
   */
  override fun invoke(): TypeDescriptor =
      ParameterizedTypeFactory.typeOf(CueTimeRecord::class.java, List::class.java)
}
