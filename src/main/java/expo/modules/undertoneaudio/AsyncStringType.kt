package expo.modules.undertoneaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncStringType : () -> KType {
  /**
   * Supplies the non-null String type.
   */
  override fun invoke(): KType = typeOf<String>()
}
