/*
 * Runnable calling replayCue with the requestedAt value captured at construction.
 */
package expo.modules.undertoneaudio

internal class ReplayCueRunnable(
    private val module: UndertoneAudioModule,
    private val requestedAt: Double,
) : Runnable {
  override fun run() = module.replayCue(requestedAt)
}
