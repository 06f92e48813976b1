// Stand-in for Compose foundation and the app's composable content under the short names the
// unnamed pieces use (the content lambda's captured values, the semantics modifier, the snapping
// spec and decay, the pager-like state and list composable, the state holder with its receiver,
// the top app bar content, view callbacks, float providers). Called members only.
package unnamed

import android.view.View

class w53
class ie3
class vo1
class fr4
class kr0
class gr0
class er0
class h54
class qw7
class lo1

/** A modifier under its short name. */
class al5(elements: List<Any?>) : UiModifier(elements)

object xk5 {
  @JvmField val u = al5(emptyList())
}

/** The semantics modifier: [m] followed by the semantics block. */
object zx7 {
  @JvmStatic fun b(m: al5, mergeDescendants: Boolean, properties: Function1<*, *>) = al5(m.elements + listOf(mergeDescendants to properties))
}

class po1 private constructor() {
  companion object {
    @JvmField val a = po1()
  }
}

/** An animation spec, equal by its values. */
data class as1(val dampingRatio: Float, val stiffness: Float)

object m37 {
  @JvmStatic fun w() = as1(1f, 400f)
}

class xz2

/** The decay spec, remembered in the composition. */
object dk9 {
  @JvmStatic fun g0(composer: jg3, changed: Int): xz2 {
    var v = composer.L()
    if (v === n91.a) {
      v = xz2()
      composer.h0(v)
    }
    return v as xz2
  }
}

class xw5 private constructor() {
  companion object {
    @JvmField val K = xw5()
  }
}

class lo2(@JvmField val source: fr4, @JvmField val position: xw5, @JvmField val variant: Int)

class u25(@JvmField val variant: Int, @JvmField val provider: lo2)

/** The list's state: its layout provider, snapping spec and decay. */
class n98(@JvmField val provider: u25, @JvmField val spec: as1, @JvmField val decay: xz2)

/** The list's content block with the values it captures. */
class ComposeInnerLambda(
  @JvmField val colorScheme: er0, @JvmField val shapes: gr0, @JvmField val typography: kr0, @JvmField val uiState: lo1,
  @JvmField val layoutParams: vo1, @JvmField val density: w53, @JvmField val modifier: ie3, @JvmField val theme: h54,
  @JvmField val dataSource: fr4, @JvmField val insets: qw7, @JvmField val durationMillis: Long?, @JvmField val onAction: Function1<*, *>,
) : (Any?) -> Unit {
  override fun invoke(scope: Any?) {}
}

/** The list composable: one node with its modifier, source, state and content. */
class ListNode(@JvmField val modifier: al5, @JvmField val source: fr4, @JvmField val state: n98, @JvmField val content: Function1<*, *>)

object yi3 {
  @JvmStatic fun k(
    modifier: al5, source: fr4, a: Any?, b: Any?, c: Any?, state: n98, flag: Boolean, d: Any?,
    content: Function1<*, *>, composer: jg3, changed: Int, defaults: Int,
  ) = composer.emit(ListNode(modifier, source, state, content))
}

/** What a state action hands its values to. */
fun interface StateDelegate {
  fun onValue(value: Any?)
}

/** The receiver a state action's block gets: it passes values on to its delegate. */
class StateReceiver(private val delegate: () -> StateDelegate?) {
  fun dispatch(value: Any?) {
    delegate()?.onValue(value)
  }
}

/** A state holder: its delegate, the receiver that forwards to it, and the last value passed. */
class StateHolder(private val variant: Int) : (Any?) -> Unit {
  @JvmField var delegate: StateDelegate? = null
  @JvmField val stateReceiver = StateReceiver { delegate }
  @JvmField var value: Any? = null

  /** As a semantics block, it marks the receiver with its variant. */
  override fun invoke(receiver: Any?) {
    (receiver as? SemanticsReceiver)?.props?.put("variant", variant)
  }
}

/** A task pairing a receiver and a holder: a value goes to the holder and through the receiver. */
class PairedTask(private val receiver: StateReceiver, private val holder: StateHolder, private val variant: Int) : (Any?) -> Unit {
  override fun invoke(value: Any?) {
    holder.value = value
    receiver.dispatch(value)
  }
}

class ViewScope

fun interface ComposableContent {
  fun render(target: Any?, composer: Composer, changed: Int)
}

object TopAppBarContent {
  /** The top app bar: one node for its props. */
  @JvmStatic fun topAppBar(scope: ViewScope, props: expo.modules.ui.TopAppBarProps, composer: Composer, changed: Int) {
    (composer as ComposerRuntime).emit(props)
  }
}

interface ViewCallback : Function3<View, Int, Any?, Unit>

fun interface FloatProvider {
  fun invoke(): Float
}

object PlaybackDefaults {
  @JvmField var a = 0f
}

fun interface ScopedAction {
  fun invoke(scope: ScopeHandle, input: ActionInput, cont: ResumeContinuation): Any?
}

class ActionInput(@JvmField val value: Any?)

fun interface SuspendAction {
  fun invoke(task: (Any?) -> Unit, cont: ResumeContinuation): Any?
}

/** A listener host: its suspend blocks run at start and end (each takes the continuation). */
class ListenerHost(@JvmField val onStart: Function1<Any?, Any?>?, @JvmField val onEnd: Function1<Any?, Any?>?)

fun interface Runner {
  fun run(host: ListenerHost, cont: ResumeContinuation): Any?
}

/** Pointer input: the positions (packed offsets) a gesture reports, in order. */
class InputScope(@JvmField val positions: List<Long>)

class InputTarget

/** A drag's progress: its owner and target, the event index, the last position, and whether it still tracks. */
class TrackingState {
  @JvmField var owner: DragController? = null
  @JvmField var target: InputTarget? = null
  @JvmField var index = 0
  @JvmField var packedValue = 0L
  @JvmField var enabled = false
}

/** Receives the positions a drag tracks for a target. */
class DragController {
  @JvmField val tracked = ArrayList<Pair<InputTarget, Long>>()
}

class TrackingCallback(private val controller: DragController, private val target: InputTarget) : (TrackingState) -> Unit {
  override fun invoke(state: TrackingState) {
    controller.tracked.add(target to state.packedValue)
  }
}

object InputDetection {
  /** Feeds each position of the gesture to the state and the callback, while the state is enabled. */
  @JvmStatic fun awaitEvents(scope: InputScope, state: TrackingState, callback: (TrackingState) -> Unit, cont: ResumeContinuation): Any? {
    for (p in scope.positions) {
      if (!state.enabled) break
      state.index++
      state.packedValue = p
      callback(state)
    }
    return Unit
  }
}
