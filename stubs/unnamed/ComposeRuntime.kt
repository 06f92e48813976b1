// Stand-in for the Compose runtime (androidx.compose.runtime) under the names the unnamed pieces
// use: a composer with a slot table of groups and remembered values, restart scopes,
// composition locals and the changed-flags helper. Called members only.
package unnamed

interface Composer

/** Composer.Empty: what a slot holds before anything was remembered in it. */
open class lk3

object EmptySlot : lk3()

object Composers {
  @JvmField val EMPTY: EmptySlot = EmptySlot
}

object n91 {
  @JvmField val a: lk3 = EmptySlot
}

interface o91 : Composer

/** A composition local: the provided value, or the default. */
class LocalKey(@JvmField val defaultValue: Any?)

class RestartScope {
  @JvmField var updateBlock: Function2<Composer, Int, Unit>? = null
}

object ChangedFlags {
  /**
   * A replayed call passes the arguments it was last given, so each 3-bit field from bit 1 whose
   * low two bits say "different" (2) says "same" (1) now; its third (unstable) bit, bit 0 and the
   * other fields stay.
   */
  @JvmStatic fun update(flags: Int): Int {
    var out = flags
    var shift = 1
    while (shift < 31) {
      if ((flags shr shift) and 3 == 2) out = (out and (3 shl shift).inv()) or (1 shl shift)
      shift += 3
    }
    return out
  }
}

/**
 * The slot table: a tree of groups, each holding its remembered values and child groups in call
 * order. [recompose] starts a new pass from the root; a skipped group keeps its slots. The nodes
 * the composables emit in a pass are in [emitted].
 */
open class ComposerRuntime : Composer {
  private class Group(val key: Int) {
    val slots = ArrayList<Any?>()
    val scope = RestartScope()
  }
  private class Cursor(val group: Group) { var index = 0 }

  private val root = Group(0)
  private val stack = ArrayList<Cursor>().apply { add(Cursor(root)) }
  @JvmField val emitted = ArrayList<Any?>()
  @JvmField val locals = HashMap<LocalKey, Any?>()
  var defaultsInvalid = false

  fun recompose() {
    stack.clear()
    stack.add(Cursor(root))
    emitted.clear()
  }

  fun emit(node: Any?) {
    emitted.add(node)
  }

  fun consume(key: LocalKey): Any? = if (locals.containsKey(key)) locals[key] else key.defaultValue

  private fun startGroup(key: Int) {
    val top = stack.last()
    val slots = top.group.slots
    val found = slots.getOrNull(top.index)
    val group = if (found is Group && found.key == key) found else Group(key).also {
      if (found is Group) slots[top.index] = it else slots.add(top.index, it)
    }
    top.index++
    stack.add(Cursor(group))
  }

  private fun endGroup(): Group {
    val top = stack.removeAt(stack.size - 1)
    val slots = top.group.slots
    while (slots.size > top.index) slots.removeAt(slots.size - 1)
    return top.group
  }

  fun startRestartGroup(key: Int) = startGroup(key)

  fun endRestartGroup(): RestartScope? = endGroup().scope

  fun startDefaults() = startGroup(-127)

  fun endDefaults() {
    endGroup()
  }

  fun skipToGroupEnd() {
    val top = stack.last()
    top.index = top.group.slots.size
  }

  fun shouldExecute(force: Int, changed: Boolean): Boolean = changed || force != 0

  fun rememberedValue(): Any? {
    val top = stack.last()
    val slots = top.group.slots
    val value = slots.getOrNull(top.index)
    if (top.index >= slots.size || value is Group) {
      slots.add(top.index, EmptySlot)
      top.index++
      return EmptySlot
    }
    top.index++
    return value
  }

  fun updateRememberedValue(value: Any?) {
    val top = stack.last()
    top.group.slots[top.index - 1] = value
  }

  private fun differs(value: Any?, same: (Any?) -> Boolean): Boolean {
    val old = rememberedValue()
    if (old === EmptySlot || !same(old)) {
      updateRememberedValue(value)
      return true
    }
    return false
  }

  fun changed(value: Any?): Boolean = differs(value) { it == value }
  fun changedInstance(value: Any?): Boolean = differs(value) { it === value }
  fun changedBoolean(value: Boolean): Boolean = changed(value)
  fun changedInt(value: Int): Boolean = changed(value)
  fun changedLong(value: Long): Boolean = changed(value)
  fun changedFloat(value: Float): Boolean = changed(value)
}

/** The composer under its short names. */
class jg3 : ComposerRuntime(), o91 {
  fun O(force: Int, changed: Boolean) = shouldExecute(force, changed)
  fun L(): Any? = rememberedValue()
  fun h0(value: Any?) = updateRememberedValue(value)
  fun R() = skipToGroupEnd()
  fun f(value: Any?) = changed(value)
  fun h(value: Any?) = changedInstance(value)
}
