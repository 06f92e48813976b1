/*
 * Runnable that hands the begins array to the module's setCues when run.
 */
package expo.modules.undertoneaudio

internal class SetCuesRunnable(
    private val module: UndertoneAudioModule,
    private val newBegins: DoubleArray,
) : Runnable {
  override fun run() = module.setCues(newBegins)
}
