package expo.modules.undertoneaudio

import unnamed.ParameterizedTypeFactory
import unnamed.TypeDescriptor
import unnamed.TypeProvider

object AsyncCueListType : TypeProvider {
  /**
   * Descriptor for List<CueTimeRecord>: element class first, then the List container.
   */
  override fun invoke(): TypeDescriptor =
      ParameterizedTypeFactory.typeOf(CueTimeRecord::class.java, List::class.java)
}
