/*
 * Releases everything the module holds, unloading before releasing the session, the beep and
 * floating.
 */
package expo.modules.undertoneaudio

internal class ReleaseRunnable(
    private val module: UndertoneAudioModule,
) : Runnable {
  override fun run() {
    module.unload()
    module.releaseSession()
    module.beep?.release()
    module.beep = null
    module.floating.release()
    // Skips LyricsBoard when another handler owns it.
    if (LyricsBoard.handler === module.widgetHandler) {
      module.appCtx?.let { LyricsBoard.stop(it) }
      LyricsBoard.handler = null
    }
  }
}
