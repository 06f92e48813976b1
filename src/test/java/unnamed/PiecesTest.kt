/*
 * Calls small standalone classes the way their callers do and checks what comes out. Covered:
 * value and name behaviour, a handler that must run once even under a race, dispatch of volume
 * commands and listener events, RecyclerView holder restoring and recycling, draw-layer reuse, and
 * lambda wrappers forwarding what they captured. Every test builds its own objects; ctx is the
 * Robolectric application, read again on each access.
 */
package unnamed

import android.view.View
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import expo.modules.ui.TopAppBarProps
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** U1–U5 and U7–U10: the small pieces, called as their callers call them. */
@RunWith(RobolectricTestRunner::class)
class PiecesTest {
  private val ctx get() = RuntimeEnvironment.getApplication()

  @Test fun inputModeNamesAndEquality() {
    // 0 is Picker and 1 is Input; any other value, -1 included, is Unknown.
    assertEquals(listOf("Picker", "Input", "Unknown", "Unknown"), listOf(0, 1, 2, -1).map { InputMode(it).toString() })
    // Equality and hashCode follow the wrapped int, and an InputMode never equals a String, even
    // one with the same name.
    assertEquals(InputMode(1), InputMode(1))
    assertEquals(InputMode(1).hashCode(), InputMode(1).hashCode())
    assertNotEquals(InputMode(0), InputMode(1))
    assertNotEquals(InputMode(0), "Picker")
  }

  @Test fun invokeOnceHandlerRunsItsHandlerOnce() {
    val runs = AtomicInteger()
    val once = InvokeOnceHandler { runs.incrementAndGet() }
    once.handle(null)
    // A second call, even with a throwable, does not run the handler again.
    once.handle(IllegalStateException())
    assertEquals(1, runs.get())
    repeat(20) {
      val n = AtomicInteger()
      val racing = InvokeOnceHandler { n.incrementAndGet() }
      val go = CountDownLatch(1)
      // Each of the 20 rounds releases two threads together through the latch, and exactly one of
      // them may run the handler.
      List(2) { thread { go.await(); racing.handle(null) } }.also { go.countDown() }.forEach { it.join() }
      assertEquals(1, n.get())
    }
  }

  @Test fun deviceVolumeCallbackSendsItsCommandAndTellsTheListener() {
    val core = MediaControllerCore()
    val sent = ArrayList<String>()
    // The proxy asserts that the first argument is the core's controllerStub and records each
    // method name with its second and third arguments.
    val binder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SessionBinder::class.java)) { _, m, a ->
      assertSame(core.controllerStub, a[0])
      sent += "${m.name} ${a[1]} ${a[2]}"
      null
    } as SessionBinder
    // Traced by the expected list: variants 0, 3 and 5 send set, increase and decrease
    // DeviceVolume; 7, 8 and 2 send the WithFlags forms, each with 9 and 40.
    for (variant in listOf(0, 3, 5, 7, 8, 2)) DeviceVolumeCallback(core, 40, variant).run(binder, 9)
    assertEquals(
      listOf("set", "increase", "decrease", "setDeviceVolumeWithFlags", "increaseDeviceVolumeWithFlags", "decreaseDeviceVolumeWithFlags")
        .map { (if (it.length < 10) "${it}DeviceVolume" else it) + " 9 40" },
      sent,
    )
    val heard = ArrayList<Pair<Int, Boolean>>()
    val listener = object : Player.Listener {
      override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) { heard += volume to muted }
    }
    // invoke reads the muted flag from core.playerInfo when it runs, so the same event reports
    // true, then false after playerInfo is replaced by PlayerInfo(false); the volume stays 40.
    val event = DeviceVolumeCallback(core, 40, 0)
    core.playerInfo.deviceMuted = true
    event.invoke(listener)
    core.playerInfo = PlayerInfo(false)
    event.invoke(listener)
    assertEquals(listOf(40 to true, 40 to false), heard)
  }

  /**
   * A minimal concrete animator: change animations are declined and the other abstract members do
   * nothing.
   */
  private class Animator : ItemAnimator() {
    override fun animateChange(a: ItemHolder?, b: ItemHolder?, c: ItemHolderInfo?, d: ItemHolderInfo?) = false
    override fun animateRemove(holder: ItemHolder?) {}
    override fun isRunning() = false
    override fun runPendingAnimations() {}
  }

  @Test fun itemAnimatorRestoresHiddenViewsAndRecyclesUnusedHolders() {
    val rv = RecyclerView(ctx)
    val hidden = ItemHolder(View(ctx))
    val kept = ItemHolder(View(ctx))
    rv.addView(hidden.itemView)
    rv.addView(kept.itemView)
    // Sets up a holder hidden for animation: its view is added, listed in rv.z.hiddenViews and
    // rv.w.scrap, rv.z.bucket[0] is set, and the holder is made non-recyclable.
    rv.z.bucket.set(0)
    rv.z.hiddenViews += hidden.itemView
    rv.w.scrap += hidden
    hidden.setIsRecyclable(false)
    val animator = Animator().apply { callback = AnimatorCallback(rv) }
    animator.restoreAnimatedView(hidden)
    assertEquals(listOf(kept.itemView), (0 until rv.childCount).map(rv::getChildAt))
    assertEquals(listOf(hidden), rv.w.pool)
    // After the restore, the view is gone from the RecyclerView, the holder is pooled and
    // recyclable again, and scrap, hiddenViews and bucket[0] are all cleared.
    assertTrue(rv.w.scrap.isEmpty() && rv.z.hiddenViews.isEmpty() && hidden.recyclable && !rv.z.bucket[0])
    // Restoring a holder that was never hidden, with default flags or with flags 16, leaves the
    // child and the pool unchanged.
    animator.restoreAnimatedView(kept)
    kept.flags = 16
    animator.restoreAnimatedView(kept)
    assertEquals(1, rv.childCount)
    assertEquals(listOf(hidden), rv.w.pool)
    assertEquals(0, rv.interceptDepth)

    val owned = ItemHolder(View(ctx)).apply { ownerRecyclerView = rv }
    ItemAnimator.recycleIfUnused(owned)
    // Holders flagged INVALID or 4, or with no owner, are not pooled; only the owned holder with
    // default flags joins the pool.
    for (f in listOf(ItemHolder.INVALID, 4)) ItemAnimator.recycleIfUnused(ItemHolder(View(ctx)).apply { ownerRecyclerView = rv; flags = f })
    ItemAnimator.recycleIfUnused(ItemHolder(View(ctx)))
    assertEquals(listOf(hidden, owned), rv.w.pool)
  }

  @Test fun painterNodeReusesItsLayerUntilSomethingChanges() {
    val node = PainterNode().apply { painter = PainterSource(); color = 0xFF00FF00L shl 32 }
    fun size(h: Float) = ComposeUtils.dpSize(10f, h)
    // Draws once and requires exactly a layer followed by content, with the layer carrying
    // node.color; it returns that DrawLayer.
    fun draw(s: Long = size(20f), dir: LayoutDirection = LayoutDirection.Ltr): DrawLayer {
      val canvas = PaintScope(s, 1f, dir)
      node.draw(ContentPaintScope(canvas))
      assertEquals(listOf("layer", "content"), canvas.ops.map { it.what })
      assertEquals(node.color, canvas.ops[0].color)
      return canvas.ops[0].detail as DrawLayer
    }
    val first = draw()
    // The same size and direction reuse the layer; a new size, a new direction, a new painter or
    // onReset each give a fresh one.
    assertSame(first, draw())
    assertSame(node.painter, first.painter)
    val taller = draw(size(30f))
    assertNotSame(first, taller)
    val rtl = draw(size(30f), LayoutDirection.Rtl)
    assertNotSame(taller, rtl)
    node.painter = PainterSource()
    val repainted = draw(size(30f), LayoutDirection.Rtl)
    assertNotSame(rtl, repainted)
    node.onReset()
    assertNotSame(repainted, draw(size(30f), LayoutDirection.Rtl))
    assertEquals(1, node.drawInvalidations)

    // With Painters.EMPTY no layer is drawn: a specified color fills a rectangle of the full size
    // before the content, while an unspecified one draws the content alone.
    node.painter = Painters.EMPTY
    for (c in listOf(node.color, ColorValues.unspecified)) {
      node.color = c
      val canvas = PaintScope(size(20f), 1f, LayoutDirection.Ltr)
      node.draw(ContentPaintScope(canvas))
      val fill = if (c == ColorValues.unspecified) listOf() else listOf(Drawn("rect", c, size(20f)))
      assertEquals(fill + Drawn("content", ColorValues.unspecified, null), canvas.ops)
    }
    val semantics = SemanticsReceiver()
    node.applySemantics(semantics)
    assertSame(Painters.EMPTY, semantics.props["painter"])
  }

  @Test fun lambdasRunTheCallsTheyHold() {
    val composer = ComposerRuntime()
    val props = TopAppBarProps("Title")
    // Given a ViewScope, the lambda emits its props to the composer exactly once.
    TopAppBarLambda(ViewScope(), props, 0, 0).invoke(composer, 0)
    assertEquals(listOf<Any?>(props), composer.emitted)
    var rendered: List<Any?>? = null
    // Replayed, the first field's "different" (2) says "same" (1); the unstable second field stays.
    TopAppBarLambda(ComposableContent { t, c, f -> rendered = listOf(t, c, f) }, "target", 68, 1).invoke(composer, 0)
    // The held content receives the target, the composer and the adjusted flags 67.
    assertEquals(listOf("target", composer, 67), rendered)

    val view = View(ctx)
    var called: List<Any?>? = null
    val callback = object : ViewCallback {
      override fun invoke(v: View, i: Int, a: Any?) { called = listOf(v, i, a) }
    }
    // The adapter places its stored int, 3, between the view and the argument.
    ViewFunctionAdapter(callback, 3, 0).invoke(view, "arg")
    assertEquals(listOf(view, 3, "arg"), called)

    PlaybackDefaults.a = 2f
    // The supplier returns 0f even after PlaybackDefaults.a is set to 2f.
    assertEquals(0f, ZeroFloatSupplier().invoke(), 0f)
  }

  @Test fun composeContentLambdaRemembersItsStateAndContent() {
    val c = jg3()
    val source = fr4()
    // Builds a lambda identical to first except for its lo1 argument.
    fun content(ui: lo1) = ComposeContentLambda(er0(), gr0(), kr0(), ui, vo1(), w53(), ie3(), h54(), source, qw7(), 5L) {}
    val first = ComposeContentLambda(er0(), gr0(), kr0(), lo1(), vo1(), w53(), ie3(), h54(), source, qw7(), 5L) {}
    // Starts a new recomposition on c, invokes the block with the given changed flags and returns
    // the nodes it emitted.
    fun pass(block: ComposeContentLambda, changed: Int = 0): List<Any?> {
      c.recompose()
      block.invoke(c, changed)
      return c.emitted.toList()
    }
    val a = pass(first).single() as ListNode
    val b = pass(first).single() as ListNode
    // Two passes of the same lambda share state and content, their modifier elements compare
    // equal, and the state's provider leads back to source.
    assertSame(a.state, b.state)
    assertSame(a.content, b.content)
    assertEquals(a.modifier.elements.single(), b.modifier.elements.single())
    assertSame(source, (a.state.provider.provider).source)
    val ui = lo1()
    // A lambda with a different lo1 keeps the remembered state but gets new content holding that
    // lo1.
    val other = pass(content(ui)).single() as ListNode
    assertSame(a.state, other.state)
    assertNotSame(a.content, other.content)
    assertSame(ui, (other.content as ComposeInnerLambda).uiState)
    // Invoked with changed 2, the lambda emits nothing; with changed 3, it emits again.
    assertTrue(pass(first, 2).isEmpty())
    assertFalse(pass(first, 3).isEmpty())
  }
}
