/*
 * Listens on a player for a pending swap: each READY transition posts owner.spareReady(pending),
 * and an error posts a cancel that applies only while owner.swap is still pending. This listener
 * does not remove itself, so it keeps posting for as long as it stays attached.
 */
package expo.modules.undertoneaudio

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class SwitchToListener(
    private val owner: UndertoneAudioModule,
    private val pending: UndertoneAudioModule.Swap,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            owner.main.post { runSpareReady(owner, pending) }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        owner.main.post { cancelSwapOnOpenError(owner, pending, error) }
    }

    companion object {
        fun cancelSwapOnOpenError(
            owner: UndertoneAudioModule,
            pending: UndertoneAudioModule.Swap,
            error: PlaybackException,
        ) {
            if (owner.swap == pending) {
                owner.cancelSwap("手机里的文件打不开：${error.errorCodeName}")
            }
        }

        /**
         * There is no swap check on this path; spareReady receives pending as it is.
         */
        fun runSpareReady(
            owner: UndertoneAudioModule,
            pending: UndertoneAudioModule.Swap,
        ) {
            owner.spareReady(pending)
        }
    }
}
