/*
 * Implements a two-argument function that receives a jg3 and an Integer flag word. On the path
 * taken when O returns true, it obtains three values from the composer: a semantics block built
 * from StateHolder(4), an n98 state built from dataSource, and a ComposeInnerLambda carrying all
 * twelve constructor inputs. It then passes all three to yi3.k. Each value is created anew only
 * when the sentinel n91.a comes back or one of its listed inputs reports a change; otherwise R is
 * called and nothing is built.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ComposeContentLambda implements Function2 {
    public final w53 density;
    public final ie3 modifier;
    public final vo1 layoutParams;
    public final fr4 dataSource;
    public final kr0 typography;
    public final gr0 shapes;
    public final Function1 onAction;
    public final er0 colorScheme;
    public final h54 theme;
    public final qw7 insets;
    public final Long durationMillis;
    public final lo1 uiState;

    public ComposeContentLambda(er0 colorScheme, gr0 shapes, kr0 typography, lo1 uiState, vo1 layoutParams, w53 density, ie3 modifier, h54 theme, fr4 dataSource, qw7 insets, Long durationMillis, Function1 onAction) {
        this.dataSource = dataSource;
        this.theme = theme;
        this.shapes = shapes;
        this.typography = typography;
        this.onAction = onAction;
        this.colorScheme = colorScheme;
        this.durationMillis = durationMillis;
        this.layoutParams = layoutParams;
        this.insets = insets;
        this.uiState = uiState;
        this.density = density;
        this.modifier = modifier;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        int changed = (Integer) changedObject;
        // The flag is false only when the low two bits equal 2. For example, changed = 2 gives
        // false, while 0, 1 or 3 gives true; bit 0 is passed on separately as forceFlag.
        boolean shouldCompose = (changed & 3) != 2;
        int forceFlag = changed & 1;
        jg3 composer = (jg3) composerObject;
        if (composer.O(forceFlag, shouldCompose)) {
            Object rememberedBlock = composer.L();
            lk3 emptyValue = n91.a;
            // Only when L returns the n91.a sentinel is a new StateHolder(4) created and handed to
            // h0; any other returned value is reused as the semantics block.
            if (rememberedBlock == emptyValue) {
                rememberedBlock = new StateHolder(4);
                composer.h0(rememberedBlock);
            }
            Function1 semanticsBlock = (Function1) rememberedBlock;
            al5 semanticsModifier = zx7.b(xk5.u, false, semanticsBlock);
            as1 spec = m37.w();
            xz2 decaySpec = dk9.g0(composer, 3);
            // The non-short-circuit | makes f run on both spec and dataSource every time, so the
            // second check is not skipped when the first already returns true.
            boolean stateInputsChanged = composer.f(spec) | composer.f(dataSource);
            Object rememberedState = composer.L();
            // The n98 state wraps dataSource with position xw5.K in lo2 and then u25, and combines
            // it with spec and the dk9.g0 value. Changing dataSource or spec therefore rebuilds
            // it.
            if (stateInputsChanged || rememberedState == emptyValue) {
                xw5 position = xw5.K;
                lo2 layoutProvider = new lo2(dataSource, position, 15);
                u25 providerWrapper = new u25(18, layoutProvider);
                rememberedState = new n98(providerWrapper, spec, decaySpec);
                composer.h0(rememberedState);
            }
            n98 state = (n98) rememberedState;
            // All twelve captured inputs are checked, again with non-short-circuit |. A change in
            // any one of them rebuilds the ComposeInnerLambda given to yi3.k.
            boolean contentInputsChanged = composer.h(theme) | composer.h(shapes) | composer.h(typography) | composer.f(onAction) | composer.h(colorScheme) | composer.f(durationMillis) | composer.h(layoutParams) | composer.f(insets) | composer.f(uiState) | composer.f(dataSource) | composer.h(density) | composer.f(modifier);
            Object rememberedContent = composer.L();
            if (contentInputsChanged || rememberedContent == emptyValue) {
                rememberedContent = new ComposeInnerLambda(colorScheme, shapes, typography, uiState, layoutParams, density, modifier, theme, dataSource, insets, durationMillis, onAction);
                composer.h0(rememberedContent);
            }
            yi3.k(semanticsModifier, dataSource, null, null, null, state, false, null, (Function1) rememberedContent, composer, 0, 444);
        } else {
            composer.R();
        }
        return Unit.INSTANCE;
    }
}
