package unnamed;

import android.os.RemoteException;

import androidx.media3.common.Player;

/**
 * Several volume commands are chosen by variant. Any variant other than 0, 3, 5, 7 or 8 falls
 * through to decreaseDeviceVolumeWithFlags.
 */
public final class DeviceVolumeCallback implements ControllerTask, ListenerEvent {
    public final int variant;
    public final MediaControllerCore owner;
    public final int index;

    public DeviceVolumeCallback(MediaControllerCore owner, int volume, int variant) {
        this.variant = variant;
        this.owner = owner;
        // The same int is sent as the third argument of whichever call is chosen.
        this.index = volume;
    }

    @Override
    public void run(SessionBinder controller, int commandCode) throws RemoteException {
        switch (this.variant) {
            case 0:
                controller.setDeviceVolume(this.owner.controllerStub, commandCode, this.index);
                return;
            case 3:
                controller.increaseDeviceVolume(this.owner.controllerStub, commandCode, this.index);
                return;
            case 5:
                controller.decreaseDeviceVolume(this.owner.controllerStub, commandCode, this.index);
                return;
            case 7:
                controller.setDeviceVolumeWithFlags(this.owner.controllerStub, commandCode, this.index);
                return;
            case 8:
                controller.increaseDeviceVolumeWithFlags(this.owner.controllerStub, commandCode, this.index);
                return;
            default:
                controller.decreaseDeviceVolumeWithFlags(this.owner.controllerStub, commandCode, this.index);
                return;
        }
    }

    @Override
    public void invoke(Object arg) {
        Player.Listener listener = (Player.Listener) arg;
        // The muted state is read when the event is dispatched, not when this object was built.
        boolean muted = this.owner.playerInfo.deviceMuted;
        listener.onDeviceVolumeChanged(this.index, muted);
    }
}
