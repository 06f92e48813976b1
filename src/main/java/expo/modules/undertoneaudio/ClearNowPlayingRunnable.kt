/*
 * Wraps the module's clearNowPlaying call as a Runnable to run later.
 */
package expo.modules.undertoneaudio

internal class ClearNowPlayingRunnable(
    private val module: UndertoneAudioModule,
) : Runnable {
  override fun run() = module.clearNowPlaying()
}
