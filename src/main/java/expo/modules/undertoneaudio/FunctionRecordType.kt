/*
 * Supplies the KType for NowPlayingRecord through a no-argument function object.
 */
package expo.modules.undertoneaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionRecordType : () -> KType {
  /**
   * The NowPlayingRecord type, non-null.
   */
  override fun invoke(): KType = typeOf<NowPlayingRecord>()
}
