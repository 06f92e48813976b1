package expo.modules.undertoneaudio

import unnamed.ParameterizedTypeFactory
import unnamed.TypeDescriptor
import unnamed.TypeProvider

object AsyncCueListType2 : TypeProvider {
  /**
   * Builds the same List<CueTimeRecord> descriptor as AsyncCueListType.
   */
  override fun invoke(): TypeDescriptor =
      ParameterizedTypeFactory.typeOf(CueTimeRecord::class.java, List::class.java)
}
