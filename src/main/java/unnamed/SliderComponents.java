/*
 * Provides slider defaults and parts. defaultColors resolves a color set against the theme's color
 * scheme and caches the defaults on that scheme. drawBackground and drawTrackOutline are drawing
 * helpers. thumb, track and alternateTrack fill in default arguments and forward to thumbImpl and
 * trackImpl, which remember drawing lambdas and emit the thumb or a canvas. Each composable opens
 * a restart group, builds a change mask with two bits per parameter, skips its body when the
 * runtime allows, and installs a restart lambda that can rerun it with the resolved arguments.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class SliderComponents {
    public static final SliderComponents INSTANCE = new SliderComponents();
    /**
     * Every drawTrackOutline call uses this one static path. It is reset after each draw, so each
     * call starts from an empty path.
     */
    public static final DrawPath scratchPath = DrawPaths.create();

    /**
     * Looks up the color scheme from the composer's theme local, builds or reuses the scheme's
     * cached default colors, then substitutes each enabled-state color the caller left
     * unspecified.
     */
    public static SliderColors defaultColors(long thumbColor, long activeTrackColor, long activeTickColor, long inactiveTrackColor, long inactiveTickColor, Composer composer) {
        long unspecified = ColorValues.unspecified;
        LocalKey key = MaterialLocals.localColorScheme;
        ColorScheme scheme = ((ThemeValues) ((ComposerRuntime) composer).consume(key)).colorScheme;
        SliderColors cached = scheme.sliderColorsCache;
        // The defaults are built once per scheme object, on the first call, and stored on the
        // scheme. Later calls with the same scheme skip all token lookups.
        if (cached == null) {
            long thumbDefault = ColorSchemes.fromToken(scheme, 25);
            long activeTrackDefault = ColorSchemes.fromToken(scheme, 25);
            long activeTickDefault = ColorSchemes.fromToken(scheme, 31);
            long inactiveTrackDefault = ColorSchemes.fromToken(scheme, 31);
            long inactiveTickDefault = ColorSchemes.fromToken(scheme, 25);
            // The disabled thumb color is composited at 38% alpha over the scheme's surface color.
            // The other disabled colors keep their reduced alpha instead.
            long disabledThumbDefault = GraphicsHelpers.compositeOver(ColorValues.withAlpha(ColorSchemes.fromToken(scheme, 17), 0.38f), scheme.surface);
            long disabledActiveTrackDefault = ColorValues.withAlpha(ColorSchemes.fromToken(scheme, 17), 0.38f);
            long disabledActiveTickDefault = ColorValues.withAlpha(ColorSchemes.fromToken(scheme, 17), 0.38f);
            // The disabled inactive track color uses 12% alpha, while the other disabled colors
            // use 38%.
            long disabledInactiveTrackDefault = ColorValues.withAlpha(ColorSchemes.fromToken(scheme, 17), 0.12f);
            long disabledInactiveTickDefault = ColorValues.withAlpha(ColorSchemes.fromToken(scheme, 17), 0.38f);
            SliderColors created = new SliderColors(thumbDefault, activeTrackDefault, activeTickDefault, inactiveTrackDefault, inactiveTickDefault, disabledThumbDefault, disabledActiveTrackDefault, disabledActiveTickDefault, disabledInactiveTrackDefault, disabledInactiveTickDefault);
            scheme.sliderColorsCache = created;
            cached = created;
        }
        // Unspecified inputs fall back to the cached defaults
        long resolvedThumb = thumbColor != unspecified ? thumbColor : cached.thumbColor;
        long resolvedActiveTrack = activeTrackColor != unspecified ? activeTrackColor : cached.activeTrackColor;
        long resolvedActiveTick = activeTickColor != unspecified ? activeTickColor : cached.activeTickColor;
        long resolvedInactiveTrack = inactiveTrackColor != unspecified ? inactiveTrackColor : cached.inactiveTrackColor;
        long resolvedInactiveTick = inactiveTickColor != unspecified ? inactiveTickColor : cached.inactiveTickColor;
        // Disabled colors take no caller input: they are the cached defaults.
        long resolvedDisabledThumb = cached.disabledThumbColor;
        long resolvedDisabledActiveTrack = cached.disabledActiveTrackColor;
        long resolvedDisabledActiveTick = cached.disabledActiveTickColor;
        long resolvedDisabledInactiveTrack = cached.disabledInactiveTrackColor;
        long resolvedDisabledInactiveTick = cached.disabledInactiveTickColor;
        // A new SliderColors is returned on every call, and the cached instance itself is never
        // handed out.
        return new SliderColors(resolvedThumb, resolvedActiveTrack, resolvedActiveTick, resolvedInactiveTrack, resolvedInactiveTick, resolvedDisabledThumb, resolvedDisabledActiveTrack, resolvedDisabledActiveTick, resolvedDisabledInactiveTrack, resolvedDisabledInactiveTick);
    }

    public static void drawBackground(PaintScope scope, long center, long color) {
        // The radius is half of 4 units converted to pixels, so the circle's diameter is 4 units.
        // For example, if toPx(4) is 8, the radius is 4 px.
        PaintScope.drawCircle(scope, color, scope.toPx(4.0f) / 2.0f, center, null, 0, 120);
    }

    public static void drawTrackOutline(PaintScope scope, Orientation orientation, long offset, long size, long color, float startCorner, float endCorner) {
        RoundRect roundRect;
        // The corner radius is packed into a long with the same float bits in both halves, which
        // gives equal values for both radius components. For example, 2.0f (bits 0x40000000)
        // becomes 0x4000000040000000.
        long startHigh = ((long) Float.floatToRawIntBits(startCorner)) << 32;
        long startLow = ((long) Float.floatToRawIntBits(startCorner)) & 4294967295L;
        long startRadius = startHigh | startLow;
        long endRadius = (((long) Float.floatToRawIntBits(endCorner)) << 32) | (((long) Float.floatToRawIntBits(endCorner)) & 4294967295L);
        // The size long holds the width float in its high 32 bits and the height float in its low
        // 32 bits.
        float width = Float.intBitsToFloat((int) (size >> 32));
        float height = Float.intBitsToFloat((int) (size & 4294967295L));
        long widthBits = ((long) Float.floatToRawIntBits(width)) << 32;
        // The width and height are repacked in the same layout to build the rectangle from offset
        // and size.
        Rect rect = Geometry.rect(offset, (((long) Float.floatToRawIntBits(height)) & 4294967295L) | widthBits);
        // A vertical track gives startRadius to the first two corner radius arguments and
        // endRadius to the last two. A horizontal track gives startRadius to the first and fourth
        // and endRadius to the second and third.
        if (orientation == Orientation.Vertical) {
            roundRect = new RoundRect(rect.left, rect.top, rect.right, rect.bottom, startRadius, startRadius, endRadius, endRadius);
        } else {
            roundRect = new RoundRect(rect.left, rect.top, rect.right, rect.bottom, startRadius, endRadius, endRadius, startRadius);
        }
        DrawPath path = scratchPath;
        DrawPath.addRoundRect(path, roundRect);
        PaintScope.drawPath(scope, path, color, 0.0f, null, 60);
        // Resetting here keeps the shared path empty for the next caller.
        path.reset();
    }

    public final void thumb(InteractionTracker interactions, UiModifier modifier, SliderColors colors, boolean enabled, long thumbSize, Composer composer, int changed) {
        UiModifier actualModifier;
        ComposerRuntime runtime = (ComposerRuntime) composer;
        runtime.startRestartGroup(-290277409);
        // Each parameter has a 3-bit slot in the change mask: interactions at 6, modifier at 48,
        // colors at 384, enabled at 3072, thumbSize at 24576. In each slot the higher bit means
        // changed and the lower bit means unchanged. A slot already filled in by the caller is
        // kept; otherwise the runtime compares the value. The modifier slot is forced to 48, and
        // the thumbSize slot to 8192, without a comparison.
        int dirty = ((changed & 6) == 0 ? changed | (runtime.changed(interactions) ? 4 : 2) : changed) | 48 | (runtime.changed(colors) ? 256 : 128) | (runtime.changedBoolean(enabled) ? 2048 : 1024) | 8192;
        // The runtime receives bit 0 and whether the masked bits differ from 74898, the pattern of
        // every slot reading unchanged. For example, a changed colors value sets 256 and leaves
        // 128 clear, which breaks the pattern.
        if (runtime.shouldExecute(dirty & 1, (dirty & 74899) != 74898)) {
            runtime.startDefaults();
            int maskedDirty;
            // The defaults are applied when bit 1 of the caller's mask is clear or the runtime
            // reports invalid defaults: thumbSize becomes 4 by 44 and the modifier is empty.
            // Otherwise the defaults group is skipped and the caller's values are kept. Both
            // branches clear the thumbSize slot bits.
            if ((changed & 1) == 0 || runtime.getDefaultsInvalid()) {
                thumbSize = ComposeUtils.dpSize(4.0f, 44.0f);
                maskedDirty = dirty & ~57344;
                actualModifier = EmptyModifier.INSTANCE;
            } else {
                runtime.skipToGroupEnd();
                maskedDirty = dirty & ~57344;
                actualModifier = modifier;
            }
            runtime.endDefaults();
            // Shifting left by 3 moves each slot after interactions up by one slot, making room
            // for thumbImpl's extra emphasized parameter at slot 48. For example, colors changed
            // (256) becomes 2048, which is the changed bit of thumbImpl's colors slot. The
            // constants fill both bits of the emphasized and modifier slots and of the instance
            // slot 1572864.
            int shifted = maskedDirty << 3;
            thumbImpl(interactions, false, actualModifier, colors, enabled, thumbSize, runtime, (shifted & 57344) | ((maskedDirty & 14) | 432 | (shifted & 7168)) | 1572864, 0);
        } else {
            runtime.skipToGroupEnd();
            actualModifier = modifier;
        }
        RestartScope scope = runtime.endRestartGroup();
        if (scope != null) {
            // The restart lambda captures the resolved modifier and thumbSize, but the original
            // caller mask.
            scope.updateBlock = new ThumbRestartLambda(this, interactions, actualModifier, colors, enabled, thumbSize, changed);
        }
    }

    /**
     * This has the same mask scheme as thumb, with the slots interactions 6, emphasized 48,
     * modifier 384, colors 3072, enabled 24576, thumbSize 196608 and the instance 1572864. Bit 4
     * of defaults means the modifier was not supplied.
     */
    public final void thumbImpl(InteractionTracker interactions, boolean emphasized, UiModifier modifier, SliderColors colors, boolean enabled, long thumbSize, Composer composer, int changed, int defaults) {
        UiModifier actualModifier;
        ComposerRuntime runtime = (ComposerRuntime) composer;
        runtime.startRestartGroup(-949601789);
        int dirty;
        if ((changed & 6) == 0) {
            dirty = (runtime.changed(interactions) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 48) == 0) {
            dirty |= runtime.changedBoolean(emphasized) ? 32 : 16;
        }
        // For an omitted modifier the slot is filled with both bits and no comparison is made.
        // EmptyModifier is substituted below unless the defaults group is skipped.
        int modifierDefault = defaults & 4;
        if (modifierDefault != 0) {
            dirty |= 384;
        } else if ((changed & 384) == 0) {
            dirty |= runtime.changed(modifier) ? 256 : 128;
        }
        if ((changed & 3072) == 0) {
            dirty |= runtime.changed(colors) ? 2048 : 1024;
        }
        if ((changed & 24576) == 0) {
            dirty |= runtime.changedBoolean(enabled) ? 16384 : 8192;
        }
        if ((196608 & changed) == 0) {
            dirty |= runtime.changedLong(thumbSize) ? 131072 : 65536;
        }
        if ((1572864 & changed) == 0) {
            dirty |= runtime.changed(this) ? 1048576 : 524288;
        }
        if (runtime.shouldExecute(dirty & 1, (599187 & dirty) != 599186)) {
            runtime.startDefaults();
            if ((changed & 1) != 0 && !runtime.getDefaultsInvalid()) {
                runtime.skipToGroupEnd();
                actualModifier = modifier;
            } else if (modifierDefault != 0) {
                actualModifier = EmptyModifier.INSTANCE;
            } else {
                actualModifier = modifier;
            }
            runtime.endDefaults();
            // Shifting right by 3 moves modifier, colors, enabled and thumbSize down one slot,
            // into drawThumb's layout, which has no emphasized slot in second position. Emphasized
            // moves from slot 48 to drawThumb's sixth slot by a shift left by 12; for example 48
            // becomes 196608, which lies inside 458752.
            int shifted = dirty >> 3;
            SliderDrawing.drawThumb(interactions, actualModifier, colors, enabled, thumbSize, emphasized, runtime, (dirty & 14) | (shifted & 112) | (shifted & 896) | (shifted & 7168) | (shifted & 57344) | ((dirty << 12) & 458752));
        } else {
            runtime.skipToGroupEnd();
            actualModifier = modifier;
        }
        RestartScope scope = runtime.endRestartGroup();
        if (scope != null) {
            scope.updateBlock = new ThumbImplRestartLambda(this, interactions, emphasized, actualModifier, colors, enabled, thumbSize, changed, defaults);
        }
    }

    /**
     * Forwards to trackImpl with alternate false, a stop indicator lambda built with variant 0,
     * and the standard tick lambda. The slots are state 6, modifier 48, enabled 384, colors 3072,
     * stop indicator 24576, tick drawer 196608, gap 1572864, inner corner 12582912 and the
     * instance 100663296.
     */
    public final void track(SliderTrackState state, UiModifier modifier, boolean enabled, SliderColors colors, Function2 stopIndicatorDrawer, Function3 tickDrawer, float gapSize, float innerCornerSize, Composer composer, int changed) {
        Function3 actualTickDrawer;
        Function2 actualStopIndicatorDrawer;
        UiModifier actualModifier;
        ComposerRuntime runtime = (ComposerRuntime) composer;
        runtime.startRestartGroup(49984771);
        // The state is compared by instance identity (changedInstance), not by changed.
        int partial = ((changed & 6) == 0 ? (runtime.changedInstance(state) ? 4 : 2) | changed : changed) | 48;
        if ((changed & 384) == 0) {
            partial |= runtime.changedBoolean(enabled) ? 256 : 128;
        }
        if ((changed & 3072) == 0) {
            partial |= runtime.changed(colors) ? 2048 : 1024;
        }
        // The stop indicator, tick drawer, gap and inner corner slots are filled without asking
        // the runtime, so new values for these alone do not mark the group changed.
        if ((changed & 24576) == 0) {
            partial |= 8192;
        }
        int dirty = 196608 | partial;
        if ((1572864 & changed) == 0) {
            dirty = 720896 | partial;
        }
        if ((12582912 & changed) == 0) {
            dirty |= 4194304;
        }
        if ((100663296 & changed) == 0) {
            dirty |= runtime.changed(this) ? 67108864 : 33554432;
        }
        if (runtime.shouldExecute(dirty & 1, (38347923 & dirty) != 38347922)) {
            runtime.startDefaults();
            int maskedDirty;
            if ((changed & 1) != 0 && !runtime.getDefaultsInvalid()) {
                runtime.skipToGroupEnd();
                // The same mask is applied in both branches before forwarding.
                maskedDirty = dirty & -33087489;
                actualModifier = modifier;
                actualStopIndicatorDrawer = stopIndicatorDrawer;
                actualTickDrawer = tickDrawer;
            } else {
                // The stop indicator lambda is rebuilt when colors changed or enabled changed (bit
                // 256). When the colors slot is undetermined (both bits 0), XOR with 3072 gives
                // 3072, which is greater than 2048, so the runtime is asked. If the slot reads
                // changed (2048), it is rebuilt directly.
                boolean invalid = ((((dirty & 7168) ^ 3072) > 2048 && runtime.changed(colors)) || (dirty & 3072) == 2048) | ((dirty & 896) == 256);
                // Remembered values are read in positional order, first the stop indicator and
                // then the tick drawer. Both branches of a recomposition must keep this order.
                Object stopValue = runtime.rememberedValue();
                EmptySlot empty = Composers.EMPTY;
                if (invalid || stopValue == empty) {
                    stopValue = new StopIndicatorLambda(colors, enabled, 0);
                    runtime.updateRememberedValue(stopValue);
                }
                actualStopIndicatorDrawer = (Function2) stopValue;
                Object tickValue = runtime.rememberedValue();
                // The tick drawer is stored once, while the slot is empty, and is never
                // invalidated afterwards.
                if (tickValue == empty) {
                    tickValue = TickLambdas.standard;
                    runtime.updateRememberedValue(tickValue);
                }
                actualTickDrawer = (Function3) tickValue;
                maskedDirty = dirty & -33087489;
                // In this defaults branch any gapSize and innerCornerSize passed by the caller are
                // replaced by 6 and 2, and the modifier becomes EmptyModifier.
                innerCornerSize = 2.0f;
                gapSize = 6.0f;
                actualModifier = EmptyModifier.INSTANCE;
            }
            runtime.endDefaults();
            // Shifting left by 3 fits trackImpl's layout, which inserts a float slot at 48. For
            // example, enabled changed (256) becomes 2048 in trackImpl's enabled slot. 805306416
            // fills both bits of the alternate slot and the float slot. The second mask gets the
            // instance slot moved down by 21 and sets both bits for trackImpl's constant boolean.
            int shifted = maskedDirty << 3;
            trackImpl(state, actualModifier, enabled, colors, actualStopIndicatorDrawer, actualTickDrawer, gapSize, innerCornerSize, false, runtime,
                    805306416 | (maskedDirty & 14) | (shifted & 896) | (shifted & 7168) | (57344 & shifted) | (shifted & 3670016), ((maskedDirty >> 21) & 112) | 6);
        } else {
            runtime.skipToGroupEnd();
            actualModifier = modifier;
            actualStopIndicatorDrawer = stopIndicatorDrawer;
            actualTickDrawer = tickDrawer;
        }
        RestartScope scope = runtime.endRestartGroup();
        if (scope != null) {
            scope.updateBlock = new TrackRestartLambda(this, state, actualModifier, enabled, colors, actualStopIndicatorDrawer, actualTickDrawer, gapSize, innerCornerSize, changed, 0);
        }
    }

    /**
     * This is the same flow as track, but with alternate set to true, stop indicator variant 1 and
     * the alternate tick lambda. Its slots already follow trackImpl's layout, including the float
     * slot at 48, so the mask is forwarded without shifting.
     */
    public final void alternateTrack(SliderTrackState state, UiModifier modifier, boolean enabled, SliderColors colors, Function2 stopIndicatorDrawer, Function3 tickDrawer, float gapSize, float innerCornerSize, Composer composer, int changed) {
        Function3 actualTickDrawer;
        Function2 actualStopIndicatorDrawer;
        UiModifier actualModifier;
        ComposerRuntime runtime = (ComposerRuntime) composer;
        runtime.startRestartGroup(1691224881);
        int partial;
        if ((changed & 6) == 0) {
            partial = (runtime.changedInstance(state) ? 4 : 2) | changed;
        } else {
            partial = changed;
        }
        // The float slot always compares the constant NaN, and the modifier slot is forced to 384.
        int dirtyLow = ((changed & 48) == 0 ? partial | (runtime.changedFloat(Float.NaN) ? 32 : 16) : partial) | 384;
        if ((changed & 3072) == 0) {
            dirtyLow |= runtime.changedBoolean(enabled) ? 2048 : 1024;
        }
        if ((changed & 24576) == 0) {
            dirtyLow |= runtime.changed(colors) ? 16384 : 8192;
        }
        if ((196608 & changed) == 0) {
            dirtyLow |= 65536;
        }
        int dirty = 1572864 | dirtyLow;
        if ((12582912 & changed) == 0) {
            dirty = 5767168 | dirtyLow;
        }
        if ((100663296 & changed) == 0) {
            dirty |= 33554432;
        }
        if ((changed & 805306368) == 0) {
            dirty |= runtime.changed(this) ? 536870912 : 268435456;
        }
        if (runtime.shouldExecute(dirty & 1, (306783379 & dirty) != 306783378)) {
            runtime.startDefaults();
            int maskedDirty;
            if ((changed & 1) != 0 && !runtime.getDefaultsInvalid()) {
                runtime.skipToGroupEnd();
                actualStopIndicatorDrawer = stopIndicatorDrawer;
                actualTickDrawer = tickDrawer;
                maskedDirty = dirty & -264699905;
                actualModifier = modifier;
            } else {
                // This is the same rebuild rule as in track, shifted up one slot: colors changed
                // is 16384 within 57344, and enabled changed is 2048 within 7168.
                boolean invalid = ((((dirty & 57344) ^ 24576) > 16384 && runtime.changed(colors)) || (dirty & 24576) == 16384) | ((dirty & 7168) == 2048);
                Object stopValue = runtime.rememberedValue();
                EmptySlot empty = Composers.EMPTY;
                if (invalid || stopValue == empty) {
                    stopValue = new StopIndicatorLambda(colors, enabled, 1);
                    runtime.updateRememberedValue(stopValue);
                }
                actualStopIndicatorDrawer = (Function2) stopValue;
                Object tickValue = runtime.rememberedValue();
                if (tickValue == empty) {
                    tickValue = TickLambdas.alternate;
                    runtime.updateRememberedValue(tickValue);
                }
                actualTickDrawer = (Function3) tickValue;
                maskedDirty = dirty & -264699905;
                actualModifier = EmptyModifier.INSTANCE;
                gapSize = 6.0f;
                innerCornerSize = 2.0f;
            }
            runtime.endDefaults();
            // The second mask moves the instance slot down by 24 and fills both bits of
            // trackImpl's constant boolean slot.
            trackImpl(state, actualModifier, enabled, colors, actualStopIndicatorDrawer, actualTickDrawer, gapSize, innerCornerSize, true, runtime,
                    805306368 | (maskedDirty & 14) | (maskedDirty & 112) | (maskedDirty & 896) | (maskedDirty & 7168) | (maskedDirty & 57344) | (3670016 & maskedDirty),
                    ((maskedDirty >> 24) & 112) | 6);
        } else {
            runtime.skipToGroupEnd();
            actualModifier = modifier;
            actualStopIndicatorDrawer = stopIndicatorDrawer;
            actualTickDrawer = tickDrawer;
        }
        RestartScope scope = runtime.endRestartGroup();
        if (scope != null) {
            scope.updateBlock = new TrackRestartLambda(this, state, actualModifier, enabled, colors, actualStopIndicatorDrawer, actualTickDrawer, gapSize, innerCornerSize, changed, 1);
        }
    }

    /**
     * Builds the full change mask, picks track and tick colors for the enabled state, sizes the
     * track to 16 units across, and remembers a measure lambda and a draw lambda. It then draws
     * through a canvas. The slots are state 6, float 48, modifier 384, enabled 3072, colors 24576,
     * stop indicator 196608, tick drawer 1572864, gap 12582912, inner corner 100663296 and
     * alternate 805306368, plus a second mask for a constant boolean.
     */
    public final void trackImpl(SliderTrackState state, UiModifier modifier, boolean enabled, SliderColors colors, Function2 stopIndicatorDrawer, Function3 tickDrawer, float gapSize, float innerCornerSize, boolean alternate, Composer composer, int changed, int changed1) {
        ComposerRuntime runtime = (ComposerRuntime) composer;
        runtime.startRestartGroup(133396521);
        int dirty;
        if ((changed & 6) == 0) {
            dirty = (runtime.changedInstance(state) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 48) == 0) {
            dirty |= runtime.changedFloat(Float.NaN) ? 32 : 16;
        }
        if ((changed & 384) == 0) {
            dirty |= runtime.changed(modifier) ? 256 : 128;
        }
        if ((changed & 3072) == 0) {
            dirty |= runtime.changedBoolean(enabled) ? 2048 : 1024;
        }
        if ((changed & 24576) == 0) {
            dirty |= runtime.changed(colors) ? 16384 : 8192;
        }
        if ((196608 & changed) == 0) {
            dirty |= runtime.changedInstance(stopIndicatorDrawer) ? 131072 : 65536;
        }
        if ((1572864 & changed) == 0) {
            dirty |= runtime.changedInstance(tickDrawer) ? 1048576 : 524288;
        }
        if ((12582912 & changed) == 0) {
            dirty |= runtime.changedFloat(gapSize) ? 8388608 : 4194304;
        }
        if ((changed & 100663296) == 0) {
            dirty |= runtime.changedFloat(innerCornerSize) ? 67108864 : 33554432;
        }
        if ((changed & 805306368) == 0) {
            dirty |= runtime.changedBoolean(alternate) ? 536870912 : 268435456;
        }
        int dirty1;
        if ((changed1 & 6) == 0) {
            // The second mask's slot compares the constant false, and dirty1's low bits are
            // checked in the execute test below.
            dirty1 = changed1 | (runtime.changedBoolean(false) ? 4 : 2);
        } else {
            dirty1 = changed1;
        }
        if (runtime.shouldExecute(dirty & 1, (dirty & 306783379) != 306783378 || (dirty1 & 3) != 2)) {
            Orientation orientation = state.orientation;
            boolean reversed = state.reversed;
            // The second argument selects the active or inactive track color, and enabled selects
            // normal or disabled variants.
            long inactiveTrack = colors.trackColor(enabled, false);
            long activeTrack = colors.trackColor(enabled, true);
            long inactiveTick;
            if (enabled) {
                inactiveTick = colors.inactiveTickColor;
            } else {
                inactiveTick = colors.disabledInactiveTickColor;
            }
            long activeTick;
            if (enabled) {
                activeTick = colors.activeTickColor;
            } else {
                activeTick = colors.disabledActiveTickColor;
            }
            ((LocalConfig) runtime.consume(ConfigLocals.config)).getClass();
            UiModifier sized;
            // A vertical track is 16 units wide and fills the height. A reversed vertical track is
            // flipped through a graphics layer with a -1 scale argument. A horizontal track fills
            // the width and is 16 units high, and its reversed flag is not applied here.
            if (orientation == Orientation.Vertical) {
                sized = SizeModifiers.fillMaxHeight(SizeModifiers.width(modifier, 16.0f), 1.0f);
                if (reversed) {
                    sized = LayerModifiers.graphicsLayer(sized, 1.0f, -1.0f, 0.0f, 0.0f, 0.0f, null, false, 1048572);
                }
            } else {
                sized = SizeModifiers.height(SizeModifiers.fillMaxWidth(modifier, 1.0f), 16.0f);
            }
            // A value of 32 in this slot means the float parameter was reported as changed.
            int floatSlot = dirty & 112;
            // The measure lambda is rebuilt when the float slot changed or the orientation's
            // ordinal differs from the stored one.
            boolean orientationChanged = floatSlot == 32 | runtime.changedInt(orientation.ordinal());
            Object measureValue = runtime.rememberedValue();
            EmptySlot empty = Composers.EMPTY;
            if (orientationChanged || measureValue == empty) {
                measureValue = new MeasureLambda(8, orientation);
                runtime.updateRememberedValue(measureValue);
            }
            Function3 measureBlock = (Function3) measureValue;
            UiModifier laidOut = sized.then(LayoutModifiers.layout(EmptyModifier.INSTANCE, measureBlock));
            // The draw lambda is rebuilt if any drawing input changed: orientation, state
            // identity, the four colors, gap, inner corner, drawers, alternate, or the constant
            // boolean and float slots. Each changed call compares and stores its own slot, so the
            // number and order of these calls must stay the same across recompositions.
            boolean invalid = floatSlot == 32 | runtime.changedInt(orientation.ordinal()) | runtime.changedInstance(state) | ((dirty1 & 14) == 4) | runtime.changedLong(inactiveTrack) | runtime.changedLong(activeTrack) | runtime.changedLong(inactiveTick)
                    | runtime.changedLong(activeTick) | ((dirty & 29360128) == 8388608) | runtime.changedFloat(0.0f) | ((dirty & 234881024) == 67108864)
                    | ((dirty & 458752) == 131072) | ((dirty & 3670016) == 1048576) | ((dirty & 1879048192) == 536870912);
            Object drawValue = runtime.rememberedValue();
            if (invalid || drawValue == empty) {
                drawValue = new TrackDrawLambda(orientation, state, inactiveTrack, activeTrack, inactiveTick, activeTick, gapSize, innerCornerSize, stopIndicatorDrawer, tickDrawer, alternate);
                runtime.updateRememberedValue(drawValue);
            }
            // The canvas takes the sized and laid-out modifier and runs the remembered draw
            // lambda.
            CanvasComposables.canvas(0, runtime, laidOut, (Function1) drawValue);
        } else {
            runtime.skipToGroupEnd();
        }
        RestartScope scope = runtime.endRestartGroup();
        if (scope != null) {
            // The restart lambda captures the caller's masks as received, so a rerun recomputes
            // this full mask.
            scope.updateBlock = new TrackImplRestartLambda(this, state, modifier, enabled, colors, stopIndicatorDrawer, tickDrawer, gapSize, innerCornerSize, alternate, changed, changed1);
        }
    }
}
