/*
 * Supplies a ServiceConnection object that reacts to neither connection nor disconnection.
 */
package expo.modules.undertoneaudio

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

// A ServiceConnection whose callbacks do nothing.
internal class NoopServiceConnection : ServiceConnection {
  /**
   * The binder is ignored, so no reference to the service is kept.
   */
  override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

  override fun onServiceDisconnected(name: ComponentName?) {}
}
