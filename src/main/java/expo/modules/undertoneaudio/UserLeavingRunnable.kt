/*
 * Tells floating the user is leaving, using the activity that is current when the runnable runs.
 */
package expo.modules.undertoneaudio

import android.content.Context

internal class UserLeavingRunnable(
    private val module: UndertoneAudioModule,
    private val context: Context,
) : Runnable {
  override fun run() {
    module.floating.userLeaving(context, module.appContext.currentActivity)
  }
}
