// Stand-in for Media3 session internals (androidx.media3.session: the controller's core, its stub,
// player info, the session binder and the controller's task and listener-event shapes) under the
// names the unnamed pieces use. Called members only.
package unnamed

import android.os.RemoteException

class ControllerStub

class PlayerInfo(@JvmField var deviceMuted: Boolean = false)

class MediaControllerCore {
  @JvmField val controllerStub = ControllerStub()
  @JvmField var playerInfo = PlayerInfo()
}

/** The session's side of the binder: the device-volume commands a controller sends. */
interface SessionBinder {
  @Throws(RemoteException::class) fun setDeviceVolume(caller: ControllerStub, seq: Int, volume: Int)
  @Throws(RemoteException::class) fun increaseDeviceVolume(caller: ControllerStub, seq: Int, flags: Int)
  @Throws(RemoteException::class) fun decreaseDeviceVolume(caller: ControllerStub, seq: Int, flags: Int)
  @Throws(RemoteException::class) fun setDeviceVolumeWithFlags(caller: ControllerStub, seq: Int, volume: Int)
  @Throws(RemoteException::class) fun increaseDeviceVolumeWithFlags(caller: ControllerStub, seq: Int, flags: Int)
  @Throws(RemoteException::class) fun decreaseDeviceVolumeWithFlags(caller: ControllerStub, seq: Int, flags: Int)
}

fun interface ControllerTask {
  @Throws(RemoteException::class) fun run(binder: SessionBinder, seq: Int)
}

fun interface ListenerEvent {
  fun invoke(listener: Any?)
}
