package expo.modules.undertoneaudio

import android.util.Log
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

// Listener for one ExoPlayer. Every handler returns early if `player !== module.exo`: a player that was
// replaced may still deliver late callbacks that must not touch the current one.
internal class ModulePlayerListener(
    private val player: ExoPlayer,
    private val module: UndertoneAudioModule,
) : Player.Listener {

  override fun onIsPlayingChanged(isPlaying: Boolean) {
    if (player !== module.exo) return
    module.updateTicker()
    module.syncCueIndex()
    if (isPlaying) module.ensureService()
    module.emitTime()
    module.surfaces()
  }

  override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
    // Only the time is emitted here; ticker, service and surfaces stay untouched.
    if (player === module.exo) module.emitTime()
  }

  override fun onPlaybackStateChanged(playbackState: Int) {
    if (player !== module.exo) return
    if (playbackState == Player.STATE_READY) {
      val pending = module.pendingLoad
      if (pending != null) {
        module.pendingLoad = null
        module.addBoundaries(player)
        pending.resolve(null)
      }
    }
    // Both ready and ended finish a pending seek, so a seek to the end completes.
    if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) module.finishSeek()
    module.emitTime()
  }

  override fun onPlayerError(error: PlaybackException) {
    if (player !== module.exo) return // stale player callback
    val pending = module.pendingLoad
    if (pending != null) {
      // The pending load failed: reject it, then tear the player down unless it was replaced meanwhile.
      module.pendingLoad = null
      pending.reject("ERR_UNDERTONE_AUDIO_LOAD", "音频打不开：${error.errorCodeName}", error)
      // Unload is posted, and exo is checked again, since another load may replace it first.
      module.main.post {
        if (player === module.exo) {
          module.unload()
          module.dropService(UndertoneAudioModule.session)
        }
      }
      return
    }
    // An error during playback: log it and report the current time.
    Log.w("UndertoneAudio", "[Undertone] 放着出错：${error.errorCodeName}")
    module.emitTime()
  }
}
