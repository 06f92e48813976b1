package expo.modules.undertoneaudio

import unnamed.TypeDescriptor
import unnamed.TypeFactory
import unnamed.TypeProvider

object FunctionRecordType : TypeProvider {
  /**
   * Descriptor for NowPlayingRecord, built from its Java class by TypeFactory.
   */
  override fun invoke(): TypeDescriptor = TypeFactory.typeOf(NowPlayingRecord::class.java)
}
