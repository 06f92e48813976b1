/*
 * Holds a volume value and a variant code, and sends the volume to one of six device-volume calls
 * on a session binder, along with the owner's controller stub and a sequence number. The same
 * object also serves as a listener event that reports the volume to a Player.Listener.
 */
package unnamed;

import android.os.RemoteException;

import androidx.media3.common.Player;

public final class DeviceVolumeCallback implements ControllerTask, ListenerEvent {
    /**
     * Codes 0, 3, 5, 7 and 8 each select one session call in run. Every other value falls through
     * to decreaseDeviceVolumeWithFlags.
     */
    public final int variant;
    public final MediaControllerCore owner;
    public final int volume;

    public DeviceVolumeCallback(MediaControllerCore owner, int volume, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.volume = volume;
    }

    @Override
    public void run(SessionBinder session, int seq) throws RemoteException {
        switch (this.variant) {
            case 0:
                session.setDeviceVolume(this.owner.controllerStub, seq, this.volume);
                return;
            case 3:
                session.increaseDeviceVolume(this.owner.controllerStub, seq, this.volume);
                return;
            case 5:
                session.decreaseDeviceVolume(this.owner.controllerStub, seq, this.volume);
                return;
            case 7:
                session.setDeviceVolumeWithFlags(this.owner.controllerStub, seq, this.volume);
                return;
            case 8:
                session.increaseDeviceVolumeWithFlags(this.owner.controllerStub, seq, this.volume);
                return;
            // This branch catches every code not listed above, so an unexpected variant still
            // sends a decrease with flags instead of failing.
            default:
                session.decreaseDeviceVolumeWithFlags(this.owner.controllerStub, seq, this.volume);
                return;
        }
    }

    @Override
    public void invoke(Object arg) {
        Player.Listener listener = (Player.Listener) arg;
        // The mute flag is read from the owner's current playerInfo each time the event is
        // delivered, not captured at construction, so listeners see the mute state as of delivery.
        boolean muted = this.owner.playerInfo.deviceMuted;
        listener.onDeviceVolumeChanged(this.volume, muted);
    }
}
