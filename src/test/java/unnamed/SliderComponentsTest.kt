/*
 * Checks the slider defaults against a colour scheme and composer built by hand. composerFor
 * stores the scheme under the colour-scheme local, and defaultColors keeps its result in the
 * scheme's sliderColorsCache. Drawing is read back from the ops a PaintScope records, and the
 * composables from what each recompose pass emits.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** U6: default colours, the track outline, and the thumb and track composables. */
class SliderComponentsTest {
  private fun argb(v: Long) = v shl 32
  private val black = argb(0xFF000000L)
  private val primary = argb(0xFF6750A4L)
  private val container = argb(0xFFE8DEF8L)
  private val u = ColorValues.unspecified

  private fun composerFor(scheme: ColorScheme) = ComposerRuntime().apply { locals[MaterialLocals.localColorScheme] = ThemeValues(scheme) }

  @Test fun defaultColorsAreCachedPerSchemeAndGivenColorsWin() {
    // The assertions expect key 25 to fill the thumb, active track and inactive tick, and key 31
    // to fill the active tick and inactive track.
    val tokens = hashMapOf(17 to black, 25 to primary, 31 to container)
    val scheme = ColorScheme(argb(0xFFFFFFFFL), tokens)
    val d = SliderComponents.defaultColors(u, u, u, u, u, composerFor(scheme))
    assertEquals(listOf(primary, primary, container, container, primary), listOf(d.thumbColor, d.activeTrackColor, d.activeTickColor, d.inactiveTrackColor, d.inactiveTickColor))
    // black at 0.38 over white comes out opaque grey; the other disabled colours keep their alpha
    assertEquals(argb(0xFF9E9E9EL), d.disabledThumbColor)
    // 0x61 is 97 of 255, about 0.38. The thumb's 0x9E comes from white showing through: 255 × 0.62
    // ≈ 158.
    assertEquals(argb(0x61000000L), d.disabledActiveTrackColor)
    assertEquals(argb(0x1F000000L), d.disabledInactiveTrackColor)
    val cached = scheme.sliderColorsCache
    // The cache object stays the same and the active track stays primary below, so the cached
    // colours are reused, not rebuilt.
    tokens[25] = black
    val red = argb(0xFFFF0000L)
    val given = SliderComponents.defaultColors(red, u, u, u, red, composerFor(scheme))
    assertSame(cached, scheme.sliderColorsCache)
    assertEquals(d.copy(thumbColor = red, inactiveTickColor = red), given)
    // A new scheme has no cache yet, so it reads the map as changed.
    assertEquals(black, SliderComponents.defaultColors(u, u, u, u, u, composerFor(ColorScheme(0L, tokens))).thumbColor)
  }

  @Test fun trackOutlinePutsTheRadiiOnTheOrientationsCorners() {
    val scope = PaintScope(0L, 2f, LayoutDirection.Ltr)
    val color = argb(0xFF112233L)
    val start = ComposeUtils.dpSize(3f, 3f)
    val end = ComposeUtils.dpSize(5f, 5f)
    // The vertical offset (1, 2) plus size (10, 100) gives bounds 1, 2 to 11, 102, and the first
    // two corners take the start radius.
    SliderComponents.drawTrackOutline(scope, Orientation.Vertical, ComposeUtils.dpSize(1f, 2f), ComposeUtils.dpSize(10f, 100f), color, 3f, 5f)
    // With no offset the horizontal bounds are 0, 0 to 100, 10; the start radius goes on the first
    // and last corners and the end radius on the middle two.
    SliderComponents.drawTrackOutline(scope, Orientation.Horizontal, 0L, ComposeUtils.dpSize(100f, 10f), color, 3f, 5f)
    assertEquals(
      listOf(
        Drawn("path", color, listOf(RoundRect(1f, 2f, 11f, 102f, start, start, end, end))),
        Drawn("path", color, listOf(RoundRect(0f, 0f, 100f, 10f, start, end, end, start))),
      ),
      scope.ops,
    )
    // The shared path is left empty after drawing, so shapes do not pile up across calls.
    assertTrue(SliderComponents.scratchPath.shapes.isEmpty())
  }

  @Test fun thumbAndTracksRunOnFirstCompositionAndSkipWhenNothingChanged() {
    val c = ComposerRuntime()
    val s = SliderComponents.INSTANCE
    val interactions = InteractionTracker()
    val state = SliderTrackState(Orientation.Horizontal, false)
    val colors = SliderColors(1L shl 32, 2L shl 32, 3L shl 32, 4L shl 32, 5L shl 32, 6L shl 32, 7L shl 32, 8L shl 32, 9L shl 32, 10L shl 32)
    fun pass(colors: SliderColors): List<Any?> {
      c.recompose()
      // the caller marks its receiver (the defaults object) static
      s.thumb(interactions, EmptyModifier, colors, true, 0L, c, 196608)
      s.track(state, EmptyModifier, true, colors, null, null, 0f, 0f, c, 0)
      s.alternateTrack(state, EmptyModifier, true, colors, null, null, 0f, 0f, c, 0)
      return c.emitted.toList()
    }
    val first = pass(colors)
    assertEquals(Drawn("thumb", colors.thumbColor, ComposeUtils.dpSize(4f, 44f)), first[0])
    assertEquals(2, first.drop(1).filterIsInstance<CanvasNode>().size)
    assertTrue(pass(colors).isEmpty())
    val changed = pass(colors.copy(thumbColor = 11L shl 32))
    assertEquals(Drawn("thumb", 11L shl 32, ComposeUtils.dpSize(4f, 44f)), changed[0])
    // The changed colours redraw the thumb and both tracks, since all three take colors.
    assertEquals(3, changed.size)
  }
}
