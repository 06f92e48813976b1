package expo.modules.undertoneaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncStringType2 : () -> KType {
  /**
   * Returns the same String type that AsyncStringType gives.
   */
  override fun invoke(): KType = typeOf<String>()
}
