/*
 * Applies the rate, narrowing the Double to Float, which may drop precision.
 */
package expo.modules.undertoneaudio

internal class SetRateRunnable(
    private val module: UndertoneAudioModule,
    private val value: Double,
) : Runnable {
  override fun run() = module.setRate(value.toFloat())
}
