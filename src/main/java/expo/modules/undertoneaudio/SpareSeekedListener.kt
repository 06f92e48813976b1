/*
 * Watches a spare ExoPlayer after a seek and settles one pending swap. Reaching READY hands over
 * to owner.takeOver with the saved playing flag, while ENDED or an error cancels the swap. Each
 * outcome first detaches this listener so it acts once, then posts the follow-up to owner.main
 * instead of running it inside the player callback.
 */
package expo.modules.undertoneaudio

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class SpareSeekedListener(
    private val spare: ExoPlayer,
    private val owner: UndertoneAudioModule,
    private val pending: UndertoneAudioModule.Swap,
    private val playing: Boolean,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // 就绪
            Player.STATE_READY -> {
                spare.removeListener(this)
                owner.main.post { owner.takeOver(pending, playing) }
            }

            // 播到结尾
            Player.STATE_ENDED -> {
                spare.removeListener(this)
                owner.main.post { cancelSwapAtEnd(owner, pending) }
            }

            else -> {}
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        spare.removeListener(this)
        owner.main.post { cancelSwapOnError(owner, pending, error) }
    }

    companion object {
        fun cancelSwapAtEnd(
            owner: UndertoneAudioModule,
            pending: UndertoneAudioModule.Swap,
        ) {
            // The equality check skips the cancel when another swap has replaced pending before
            // the posted task runs; the error path below uses the same check.
            if (owner.swap == pending) owner.cancelSwap("本地文件跳到结尾了")
        }

        fun cancelSwapOnError(
            owner: UndertoneAudioModule,
            pending: UndertoneAudioModule.Swap,
            error: PlaybackException,
        ) {
            if (owner.swap == pending) {
                owner.cancelSwap("手机里的文件跳不过去：${error.errorCodeName}")
            }
        }
    }
}
