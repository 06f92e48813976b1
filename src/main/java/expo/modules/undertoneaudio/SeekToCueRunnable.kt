/*
 * Runnable calling seekToCue with the cue index and requestedAt value fixed at construction.
 */
package expo.modules.undertoneaudio

internal class SeekToCueRunnable(
    private val module: UndertoneAudioModule,
    private val index: Int,
    private val requestedAt: Double,
) : Runnable {
  override fun run() = module.seekToCue(index, requestedAt)
}
