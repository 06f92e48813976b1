// Stand-in for Expo's module runtime (expo-modules-core): an exception that reaches JavaScript
// with a code.
package expo.modules.kotlin.exception

open class CodedException(
  code: String?,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause) {
  /** Without a code, one is made from the class name: FooBarException → ERR_FOO_BAR. */
  val code: String = code ?: codeOf(javaClass.simpleName)

  constructor(message: String?, cause: Throwable? = null) : this(null, message, cause)

  private companion object {
    fun codeOf(name: String): String =
      "ERR_" + name.removeSuffix("Exception").replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").uppercase()
  }
}
