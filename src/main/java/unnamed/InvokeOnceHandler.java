/*
 * Acts as a completion node that passes a cancellation cause to its handler at most once. It uses
 * an atomic compare-and-set on a volatile int flag through a static field updater.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class InvokeOnceHandler extends CompletionNode {
    public static final AtomicIntegerFieldUpdater invokedUpdater = AtomicIntegerFieldUpdater.newUpdater(InvokeOnceHandler.class, "_invoked$volatile");
    private volatile int _invoked$volatile;
    public final CancelHandler handler;

    public InvokeOnceHandler(CancelHandler handler) {
        this.handler = handler;
    }

    @Override
    public final boolean isOnCancelling() {
        return true;
    }

    @Override
    public final void handle(Throwable cause) {
        // Only the call that moves the flag from 0 to 1 runs the handler. Any repeated or
        // concurrent call sees 1 and returns without invoking it.
        if (invokedUpdater.compareAndSet(this, 0, 1)) {
            this.handler.invoke(cause);
        }
    }
}
