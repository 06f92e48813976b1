/*
 * Runnable that pauses the module's exo player; when exo is null it does nothing.
 */
package expo.modules.undertoneaudio

internal class PauseRunnable(
    private val module: UndertoneAudioModule,
) : Runnable {
  override fun run() {
    module.exo?.pause()
  }
}
