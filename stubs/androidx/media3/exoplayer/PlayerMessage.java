// Stand-in for Media3 (androidx.media3.exoplayer.PlayerMessage): a message its player delivers to
// the target, on the message's looper, when playback reaches the message's position.
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;

public final class PlayerMessage {
    public interface Target {
        void handleMessage(int messageType, Object payload);
    }

    interface Sender {
        void sendMessage(PlayerMessage message);
    }

    private final Sender sender;
    private final Target target;
    private Looper looper;
    private long positionMs;
    private boolean deleteAfterDelivery = true;
    private volatile boolean canceled;

    PlayerMessage(Sender sender, Target target, Looper looper) {
        this.sender = sender;
        this.target = target;
        this.looper = looper;
    }

    public PlayerMessage setLooper(Looper looper) {
        this.looper = looper;
        return this;
    }

    public PlayerMessage setPosition(long positionMs) {
        this.positionMs = positionMs;
        return this;
    }

    public long getPositionMs() {
        return positionMs;
    }

    public PlayerMessage setDeleteAfterDelivery(boolean deleteAfterDelivery) {
        this.deleteAfterDelivery = deleteAfterDelivery;
        return this;
    }

    public boolean getDeleteAfterDelivery() {
        return deleteAfterDelivery;
    }

    public PlayerMessage send() {
        sender.sendMessage(this);
        return this;
    }

    public synchronized void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Posts the delivery on the message's looper; a cancel before it runs stops it. */
    void deliver() {
        new Handler(looper).post(() -> {
            if (!canceled) target.handleMessage(0, null);
        });
    }
}
