// Stand-in for Expo's module runtime (expo-modules-core): the queues a function can run on.
package expo.modules.kotlin.functions

enum class Queues {
  MAIN,
  DEFAULT,
}
