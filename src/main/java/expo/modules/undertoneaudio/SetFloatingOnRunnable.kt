/*
 * Turns floating on or off, passing the activity that is current at run time, not at construction.
 */
package expo.modules.undertoneaudio

import android.content.Context

internal class SetFloatingOnRunnable(
    private val module: UndertoneAudioModule,
    private val context: Context,
    private val on: Boolean,
) : Runnable {
  override fun run() {
    module.floating.setOn(context, module.appContext.currentActivity, on)
  }
}
