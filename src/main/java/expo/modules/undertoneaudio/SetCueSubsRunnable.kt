/*
 * Stores cueSubs before refreshing the cue player, if any, and calling surfaces.
 */
package expo.modules.undertoneaudio

internal class SetCueSubsRunnable(
    private val module: UndertoneAudioModule,
    private val subs: List<String>,
) : Runnable {
  override fun run() {
    module.cueSubs = subs
    module.cuePlayer?.refresh()
    module.surfaces()
  }
}
