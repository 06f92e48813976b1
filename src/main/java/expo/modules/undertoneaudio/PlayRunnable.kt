/*
 * Runnable that calls the module's play method when executed.
 */
package expo.modules.undertoneaudio

internal class PlayRunnable(
    private val module: UndertoneAudioModule,
) : Runnable {
  override fun run() = module.play()
}
