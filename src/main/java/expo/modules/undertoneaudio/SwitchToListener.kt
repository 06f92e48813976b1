package expo.modules.undertoneaudio

import androidx.media3.common.PlaybackException as PlayerError
import androidx.media3.common.Player.Listener as PlayerListener

/**
 * This listener does not remove itself, so each later ready state posts spareReady again.
 */
class SwitchToListener(
    private val owner: UndertoneAudioModule,
    private val pending: UndertoneAudioModule.Swap,
) : PlayerListener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // 3：就绪
        if (playbackState == 3) {
            owner.main.post { runSpareReady(owner, pending) }
        }
    }

    override fun onPlayerError(error: PlayerError) {
        owner.main.post { cancelSwapOnOpenError(owner, pending, error) }
    }

    companion object {
        fun cancelSwapOnOpenError(
            owner: UndertoneAudioModule,
            pending: UndertoneAudioModule.Swap,
            error: PlayerError,
        ) {
            // Compare against owner.swap so that a late open error from an older swap changes
            // nothing.
            if (owner.swap == pending) {
                owner.cancelSwap("手机里的文件打不开：${error.errorCodeName}")
            }
        }

        fun runSpareReady(
            owner: UndertoneAudioModule,
            pending: UndertoneAudioModule.Swap,
        ) {
            owner.spareReady(pending)
        }
    }
}
