/*
 * Wraps a Player for the media session so transport commands go to Host instead of the wrapped
 * player, and metadata comes from Host whenever it supplies some. Listeners are mirrored in a
 * local list so refresh can push the current metadata to them directly.
 */
package expo.modules.undertoneaudio

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 媒体会话里的播放器：包着 ExoPlayer。
 *
 * 锁屏、通知、耳机来的播放 / 暂停 / 上一个 / 下一个 / 拖进度交给 Host（模块）按码点处理；
 * 元数据显示 Host 给的当前一集或当前码点。
 */
class CuePlayer(player: Player, private val host: Host) : ForwardingPlayer(player) {
    interface Host {
        fun hasCues(): Boolean

        /** 会话显示的元数据；null 时用播放器自己的。 */
        fun metadata(): MediaMetadata?

        fun remote(command: String): Boolean

        fun remoteSeek(ms: Long)
    }

    // 会话等挂在这个播放器上的监听，refresh 时告诉它们元数据变了。
    private val listeners = CopyOnWriteArrayList<Player.Listener>()

    override fun addListener(listener: Player.Listener) {
        super.addListener(listener)
        // addIfAbsent keeps a listener added twice from being notified twice on refresh.
        listeners.addIfAbsent(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        super.removeListener(listener)
        listeners.remove(listener)
    }

    override fun play() {
        host.remote("play")
    }

    override fun pause() {
        host.remote("pause")
    }

    override fun seekToNext() {
        host.remote("next")
    }

    override fun seekToPrevious() {
        host.remote("prev")
    }

    /**
     * Any seek position goes straight to Host; the wrapped player is not moved here.
     */
    override fun seekTo(positionMs: Long) = host.remoteSeek(positionMs)

    // 有码点才有上一个 / 下一个。
    override fun isCommandAvailable(command: Int): Boolean =
        when (command) {
            // Next and previous are offered only while Host reports cues.
            Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS -> host.hasCues()
            else -> super.isCommandAvailable(command)
        }

    override fun getMediaMetadata(): MediaMetadata = host.metadata() ?: super.getMediaMetadata()

    /** 当前一集、码点或副行变了：让会话重新读元数据。 */
    fun refresh() {
        // Read once through the override, so every listener gets Host's metadata or the wrapped
        // player's.
        val metadata = mediaMetadata
        for (listener in listeners) listener.onMediaMetadataChanged(metadata)
    }
}
