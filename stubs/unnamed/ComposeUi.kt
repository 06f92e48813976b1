// Stand-in for Compose UI and graphics (androidx.compose.ui: geometry, colours, draw scopes,
// paths, layers, modifier nodes, semantics, modifiers) under the names the unnamed pieces use.
// Colours are packed longs: ARGB in the high 32 bits, 16 meaning unspecified. Offsets and sizes
// pack two floats, x (width) high and y (height) low. Called members only.
package unnamed

enum class LayoutDirection { Ltr, Rtl }

enum class Orientation { Vertical, Horizontal }

/** One drawing call that reached a canvas. */
data class Drawn(val what: String, val color: Long, val detail: Any?)

object ColorValues {
  @JvmField val unspecified: Long = 16L

  @JvmStatic fun sameColor(a: Long, b: Long): Boolean = a == b

  @JvmStatic fun withAlpha(color: Long, alpha: Float): Long {
    val a = (alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
    val rgb = (color ushr 32).toInt() and 0xFFFFFF
    return ((a shl 24) or rgb).toLong() and 0xFFFFFFFFL shl 32
  }
}

object GraphicsHelpers {
  /** Source-over compositing of [fg] on [bg], channel by channel. */
  @JvmStatic fun compositeOver(fg: Long, bg: Long): Long {
    fun ch(c: Long, shift: Int) = ((c ushr (32 + shift)) and 0xFF).toFloat() / 255f
    val fa = ch(fg, 24)
    val ba = ch(bg, 24)
    val a = fa + ba * (1f - fa)
    fun mix(shift: Int) = if (a == 0f) 0 else ((ch(fg, shift) * fa + ch(bg, shift) * ba * (1f - fa)) / a * 255f + 0.5f).toInt()
    val argb = ((a * 255f + 0.5f).toInt() shl 24) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    return argb.toLong() and 0xFFFFFFFFL shl 32
  }

  @JvmStatic fun drawLayer(scope: PaintScope, layer: DrawLayer, color: Long, mask: Int) {
    scope.ops.add(Drawn("layer", color, layer))
  }
}

class Rect(@JvmField val left: Float, @JvmField val top: Float, @JvmField val right: Float, @JvmField val bottom: Float)

/** Corner radii are packed (x high, y low): top-left, top-right, bottom-right, bottom-left. */
data class RoundRect(
  val left: Float, val top: Float, val right: Float, val bottom: Float,
  val topLeft: Long, val topRight: Long, val bottomRight: Long, val bottomLeft: Long,
)

object Geometry {
  @JvmStatic fun rect(offset: Long, size: Long): Rect {
    val x = Float.fromBits((offset shr 32).toInt())
    val y = Float.fromBits(offset.toInt())
    return Rect(x, y, x + Float.fromBits((size shr 32).toInt()), y + Float.fromBits(size.toInt()))
  }
}

object Sizes {
  @JvmStatic fun equal(a: Long, b: Long): Boolean = a == b
}

object Equality {
  @JvmStatic fun areEqual(a: Any?, b: Any?): Boolean = a == b
}

/** A path: the shapes added to it until [reset]. */
class DrawPath {
  @JvmField val shapes = ArrayList<Any>()

  fun reset() = shapes.clear()

  companion object {
    @JvmStatic fun addRoundRect(path: DrawPath, rect: RoundRect) {
      path.shapes.add(rect)
    }
  }
}

object DrawPaths {
  @JvmStatic fun create(): DrawPath = DrawPath()
}

/** A draw scope: its size, density and direction, and the calls drawn on its canvas ([ops]). */
open class PaintScope(
  val size: Long,
  @JvmField val density: Float,
  val layoutDirection: LayoutDirection,
  @JvmField val ops: MutableList<Drawn> = ArrayList(),
) {
  fun toPx(dp: Float): Float = dp * density

  companion object {
    @JvmStatic fun drawRect(scope: PaintScope, color: Long, topLeft: Long, size: Long, alpha: Float, style: Any?, mask: Int) {
      scope.ops.add(Drawn("rect", color, if (mask and 4 != 0) scope.size else size))
    }

    @JvmStatic fun drawCircle(scope: PaintScope, color: Long, radius: Float, center: Long, style: Any?, blend: Int, mask: Int) {
      scope.ops.add(Drawn("circle", color, radius to center))
    }

    /** Draws what the path holds now. */
    @JvmStatic fun drawPath(scope: PaintScope, path: DrawPath, color: Long, alpha: Float, style: Any?, mask: Int) {
      scope.ops.add(Drawn("path", color, ArrayList(path.shapes)))
    }
  }
}

/** The scope a draw modifier gets: draws on the same canvas, and can draw the content below. */
class ContentPaintScope(@JvmField val paintScope: PaintScope) :
  PaintScope(paintScope.size, paintScope.density, paintScope.layoutDirection, paintScope.ops) {
  fun drawContent() {
    ops.add(Drawn("content", ColorValues.unspecified, null))
  }
}

open class PainterSource

object Painters {
  @JvmField val EMPTY = PainterSource()
}

/** A recorded layer: the painter drawn at a size and direction. */
class DrawLayer(@JvmField val painter: PainterSource?, @JvmField val size: Long, @JvmField val direction: LayoutDirection)

abstract class NodeBase {
  @JvmField var drawInvalidations = 0

  open fun onReset() {}

  open fun shouldAutoInvalidate(): Boolean = true
}

interface DrawNode {
  fun draw(scope: ContentPaintScope)
}

interface ObserverNode

interface SemanticsNode {
  fun applySemantics(receiver: SemanticsReceiver)
}

class SemanticsReceiver {
  @JvmField val props = HashMap<String, Any?>()
}

object SemanticsProperties {
  @JvmStatic fun setPainter(receiver: SemanticsReceiver, painter: PainterSource?) {
    receiver.props["painter"] = painter
  }
}

object NodeInvalidation {
  @JvmStatic fun invalidateDraw(node: NodeBase) {
    node.drawInvalidations++
  }
}

/** Records the node's painter into a fresh layer, left in the node's pendingLayer. */
class NodeCallback(private val node: PainterNode, private val scope: ContentPaintScope, private val variant: Int) : () -> Unit {
  override fun invoke() {
    node.pendingLayer = DrawLayer(node.painter, scope.size, scope.layoutDirection)
  }
}

object ComposeUtils {
  @JvmStatic fun dpSize(width: Float, height: Float): Long =
    (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xFFFFFFFFL)

  /** Runs [block], whose state reads belong to [node]. */
  @JvmStatic fun observeReads(node: NodeBase, block: () -> Unit) = block()
}

/** A modifier chain: its elements in order. */
open class UiModifier(@JvmField val elements: List<Any?>) {
  fun then(other: UiModifier) = UiModifier(elements + other.elements)
}

object EmptyModifier : UiModifier(emptyList())

object SizeModifiers {
  @JvmStatic fun width(m: UiModifier, dp: Float) = m.then(UiModifier(listOf("width" to dp)))
  @JvmStatic fun height(m: UiModifier, dp: Float) = m.then(UiModifier(listOf("height" to dp)))
  @JvmStatic fun fillMaxWidth(m: UiModifier, fraction: Float) = m.then(UiModifier(listOf("fillMaxWidth" to fraction)))
  @JvmStatic fun fillMaxHeight(m: UiModifier, fraction: Float) = m.then(UiModifier(listOf("fillMaxHeight" to fraction)))
}

object LayerModifiers {
  @JvmStatic fun graphicsLayer(m: UiModifier, scaleX: Float, scaleY: Float, alpha: Float, translationX: Float, translationY: Float, shape: Any?, clip: Boolean, mask: Int) =
    m.then(UiModifier(listOf("graphicsLayer" to (scaleX to scaleY))))
}

object LayoutModifiers {
  @JvmStatic fun layout(m: UiModifier, measure: Function3<*, *, *, *>) = m.then(UiModifier(listOf(measure)))
}

/** A Canvas in the tree: its modifier and draw block. */
class CanvasNode(@JvmField val modifier: UiModifier, @JvmField val onDraw: (PaintScope) -> Unit)

object CanvasComposables {
  @JvmStatic fun canvas(changed: Int, composer: ComposerRuntime, modifier: UiModifier, onDraw: (PaintScope) -> Unit) {
    composer.emit(CanvasNode(modifier, onDraw))
  }
}

class LocalConfig

object ConfigLocals {
  @JvmField val config = LocalKey(LocalConfig())
}
