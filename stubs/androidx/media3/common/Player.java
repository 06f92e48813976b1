// Stand-in for Media3 (androidx.media3.common.Player): only the members the project calls.
package androidx.media3.common;

public interface Player {
    interface Listener {
        default void onDeviceVolumeChanged(int volume, boolean muted) {}
    }
}
