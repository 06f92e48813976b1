// Stand-in for Compose Material 3 (androidx.compose.material3): the colour scheme and its local,
// the slider's colours, spec, thumb drawing, track draw and measure blocks, tick and stop
// indicator drawers, and the slider composables' restart lambdas. Called members only.
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
/** Colours by token id; [sliderColorsCache] is filled by the slider's defaults. */
class ColorScheme(@JvmField val surface: Long, @JvmField val tokens: Map<Int, Long>) {
  @JvmField var sliderColorsCache: SliderColors? = null
}

object ColorSchemes {
  @JvmStatic fun fromToken(scheme: ColorScheme, token: Int): Long = scheme.tokens[token] ?: ColorValues.unspecified
}

class ThemeValues(@JvmField val colorScheme: ColorScheme)

object MaterialLocals {
  /**
   * Defaults to null here, unlike Material 3, whose local colour scheme defaults to the light
   * colour scheme.
   */
  @JvmField val localColorScheme = LocalKey(null)
}

data class SliderColors(
  @JvmField val thumbColor: Long,
  @JvmField val activeTrackColor: Long,
  @JvmField val activeTickColor: Long,
  @JvmField val inactiveTrackColor: Long,
  @JvmField val inactiveTickColor: Long,
  @JvmField val disabledThumbColor: Long,
  @JvmField val disabledActiveTrackColor: Long,
  @JvmField val disabledActiveTickColor: Long,
  @JvmField val disabledInactiveTrackColor: Long,
  @JvmField val disabledInactiveTickColor: Long,
) {
  fun trackColor(enabled: Boolean, active: Boolean): Long = when {
    enabled && active -> activeTrackColor
    enabled -> inactiveTrackColor
    active -> disabledActiveTrackColor
    else -> disabledInactiveTrackColor
  }
}

class SliderSpec

class InteractionTracker

class SliderTrackState(@JvmField val orientation: Orientation, @JvmField val reversed: Boolean)

object SliderDrawing {
  @JvmField val SPEC = SliderSpec()

  /** The thumb: a node of its colour for [enabled] and its size. */
  @JvmStatic fun drawThumb(
    interactions: InteractionTracker, modifier: UiModifier, colors: SliderColors, enabled: Boolean,
    thumbSize: Long, emphasized: Boolean, composer: ComposerRuntime, changed: Int,
  ) {
    // Records the thumb instead of laying one out, and ignores the interactions, unlike Material
    // 3, whose thumb narrows while it is pressed or dragged.
    composer.emit(Drawn("thumb", if (enabled) colors.thumbColor else colors.disabledThumbColor, thumbSize))
  }
}

/** The stop indicator: a dot in the active track colour. */
class StopIndicatorLambda(private val colors: SliderColors, private val enabled: Boolean, private val variant: Int) : (PaintScope, Long) -> Unit {
  override fun invoke(scope: PaintScope, center: Long) =
    SliderComponents.drawBackground(scope, center, colors.trackColor(enabled, true))
}

object TickLambdas {
  @JvmField val standard: (PaintScope, Long, Long) -> Unit = { scope, center, color -> SliderComponents.drawBackground(scope, center, color) }
  @JvmField val alternate: (PaintScope, Long, Long) -> Unit = { scope, center, color -> SliderComponents.drawBackground(scope, center, color) }
}

/** Measures the track to the constraints it is given. */
class MeasureLambda(private val variant: Int, private val orientation: Orientation) : (Any?, Any?, Any?) -> Any? {
  /**
   * Hands back the constraints without measuring, unlike a Compose layout block, which measures
   * the child and returns a placed result.
   */
  override fun invoke(scope: Any?, measurable: Any?, constraints: Any?): Any? = constraints
}

/** Draws the whole track in its inactive colour, then the stop indicator at its end. */
class TrackDrawLambda(
  private val orientation: Orientation, private val state: SliderTrackState,
  private val inactiveTrack: Long, private val activeTrack: Long, private val inactiveTick: Long, private val activeTick: Long,
  private val gapSize: Float, private val innerCornerSize: Float,
  private val stopIndicator: Function2<PaintScope, Long, Unit>?, private val tickDrawer: Function3<PaintScope, Long, Long, Unit>?,
  private val alternate: Boolean,
) : (PaintScope) -> Unit {
  /**
   * Ignores the state's position, the active colours, the gap and the tick drawer, unlike Material
   * 3, which splits the track into active and inactive parts with a gap and draws tick marks.
   */
  override fun invoke(scope: PaintScope) {
    SliderComponents.drawTrackOutline(scope, orientation, 0L, scope.size, inactiveTrack, innerCornerSize, innerCornerSize)
    val w = Float.fromBits((scope.size shr 32).toInt())
    val h = Float.fromBits(scope.size.toInt())
    val end = if (orientation == Orientation.Vertical) ComposeUtils.dpSize(w / 2, h) else ComposeUtils.dpSize(w, h / 2)
    stopIndicator?.invoke(scope, end)
  }
}

class ThumbRestartLambda(
  private val slider: SliderComponents, private val interactions: InteractionTracker, private val modifier: UiModifier,
  private val colors: SliderColors, private val enabled: Boolean, private val thumbSize: Long, private val changed: Int,
) : (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, force: Int) =
    slider.thumb(interactions, modifier, colors, enabled, thumbSize, composer, ChangedFlags.update(changed or 1))
}

class ThumbImplRestartLambda(
  private val slider: SliderComponents, private val interactions: InteractionTracker, private val emphasized: Boolean,
  private val modifier: UiModifier, private val colors: SliderColors, private val enabled: Boolean, private val thumbSize: Long,
  private val changed: Int, private val defaults: Int,
) : (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, force: Int) =
    slider.thumbImpl(interactions, emphasized, modifier, colors, enabled, thumbSize, composer, ChangedFlags.update(changed or 1), defaults)
}

/** Variant 0 replays track, 1 alternateTrack. */
class TrackRestartLambda(
  private val slider: SliderComponents, private val state: SliderTrackState, private val modifier: UiModifier,
  private val enabled: Boolean, private val colors: SliderColors, private val stop: Function2<*, *, *>?, private val tick: Function3<*, *, *, *>?,
  private val gapSize: Float, private val innerCornerSize: Float, private val changed: Int, private val variant: Int,
) : (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, force: Int) {
    val flags = ChangedFlags.update(changed or 1)
    if (variant == 0) slider.track(state, modifier, enabled, colors, stop, tick, gapSize, innerCornerSize, composer, flags)
    else slider.alternateTrack(state, modifier, enabled, colors, stop, tick, gapSize, innerCornerSize, composer, flags)
  }
}

class TrackImplRestartLambda(
  private val slider: SliderComponents, private val state: SliderTrackState, private val modifier: UiModifier,
  private val enabled: Boolean, private val colors: SliderColors, private val stop: Function2<*, *, *>?, private val tick: Function3<*, *, *, *>?,
  private val gapSize: Float, private val innerCornerSize: Float, private val alternate: Boolean, private val changed: Int, private val changed1: Int,
) : (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, force: Int) =
    slider.trackImpl(state, modifier, enabled, colors, stop, tick, gapSize, innerCornerSize, alternate, composer, ChangedFlags.update(changed or 1), changed1)
}

enum class SnackbarLength { Short, Long, Indefinite }

enum class SnackbarOutcome { Dismissed, ActionPerformed }

data class SnackbarRequest(val message: String, val actionLabel: String?, val withDismissAction: Boolean, val duration: SnackbarLength)

/**
 * The snackbar host: show suspends until the shown snackbar's action is performed or its showing
 * is cancelled.
 */
class SnackbarHost {
  var current: SnackbarRequest? = null
    private set
  private var waiter: ResumeContinuation? = null

  /**
   * Replaces any snackbar already showing and never times out, unlike Material 3, where
   * showSnackbar calls wait their turn and short or long snackbars dismiss themselves.
   */
  fun show(request: SnackbarRequest, cont: ResumeContinuation): Any? {
    current = request
    waiter = cont
    return COROUTINE_SUSPENDED
  }

  fun performAction() = finish(SnackbarOutcome.ActionPerformed)

  fun cancel() = finish(Failure(java.util.concurrent.CancellationException("snackbar cancelled")))

  private fun finish(result: Any) {
    current = null
    waiter?.also { waiter = null }?.resumeWith(result)
  }
}
