// Stand-in for expo-video's player status (expo.modules.video.enums.PlayerStatus).
package expo.modules.video.enums

enum class PlayerStatus { IDLE, LOADING, READY_TO_PLAY, ERROR }
