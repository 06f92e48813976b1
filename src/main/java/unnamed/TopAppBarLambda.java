/*
 * Replays one of two composables when the runtime restarts them. Variant 0 calls topAppBar with a
 * stored scope and props, and any other variant calls render on stored content with the stored
 * target. Both return Unit, and both ignore the runtime-supplied flags, using the stored ones with
 * bit 0 set through ChangedFlags.update.
 */
package unnamed;

import expo.modules.ui.TopAppBarProps;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TopAppBarLambda implements Function2 {
    public final int variant;
    public final Object argument;
    public final Object target;
    public final int changed;

    public TopAppBarLambda(Object argument, Object target, int changed, int variant) {
        this.variant = variant;
        this.argument = argument;
        this.target = target;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        switch (this.variant) {
            case 0: {
                ViewScope scope = (ViewScope) this.argument;
                TopAppBarProps props = (TopAppBarProps) this.target;
                Composer composer = (Composer) composerObject;
                ((Integer) changedObject).intValue();
                // OR-ing 1 sets bit 0 of the stored flags before they are updated, for example 6
                // becomes 7.
                TopAppBarContent.topAppBar(scope, props, composer, ChangedFlags.update(this.changed | 1));
                return Unit.INSTANCE;
            }
            default: {
                ComposableContent content = (ComposableContent) this.argument;
                Composer composer = (Composer) composerObject;
                ((Integer) changedObject).intValue();
                // The same flag rule as variant 0 applies. Only the callee changes, with the
                // stored target forwarded to the content.
                int flags = ChangedFlags.update(this.changed | 1);
                content.render(this.target, composer, flags);
                return Unit.INSTANCE;
            }
        }
    }
}
