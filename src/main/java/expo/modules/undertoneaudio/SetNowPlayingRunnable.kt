/*
 * Runnable that passes the captured NowPlayingRecord to the module's setNowPlaying.
 */
package expo.modules.undertoneaudio

internal class SetNowPlayingRunnable(
    private val module: UndertoneAudioModule,
    private val info: NowPlayingRecord,
) : Runnable {
  override fun run() = module.setNowPlaying(info)
}
