/*
 * Runnable that forwards to the module's playBeep when executed.
 */
package expo.modules.undertoneaudio

internal class PlayBeepRunnable(
    private val module: UndertoneAudioModule,
) : Runnable {
  override fun run() = module.playBeep()
}
