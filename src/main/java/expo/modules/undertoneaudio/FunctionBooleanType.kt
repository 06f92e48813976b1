package expo.modules.undertoneaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionBooleanType : () -> KType {
  /**
   * Non-null Boolean: its classifier's Java class is primitive boolean, not java.lang.Boolean.
   */
  override fun invoke(): KType = typeOf<Boolean>()
}
