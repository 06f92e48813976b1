/*
 * Runnable that marks LyricsBoard stopped, using the context captured at construction.
 */
package expo.modules.undertoneaudio

import android.content.Context

internal class MarkStoppedRunnable(
    private val context: Context,
) : Runnable {
  override fun run() = LyricsBoard.markStopped(context)
}
