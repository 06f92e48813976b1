/*
 * Adapts a three-argument callback to a two-argument function by passing it the view, the stored
 * index and the argument, then returning Unit.
 */
package unnamed;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ViewFunctionAdapter implements Function2 {
    public final int mode;
    public final Function3 action;
    public final int index;

    public ViewFunctionAdapter(Function3 action, int index, int mode) {
        this.mode = mode;
        this.action = action;
        this.index = index;
    }

    @Override
    public final Object invoke(Object viewObject, Object argument) {
        View view = (View) viewObject;
        // A null view throws a NullPointerException here, and an action that is not a ViewCallback
        // fails the cast.
        view.getClass();
        ((ViewCallback) this.action)
                .invoke(view, this.index, argument);
        return Unit.INSTANCE;
    }
}
