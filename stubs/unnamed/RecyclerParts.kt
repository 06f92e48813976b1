// Stand-in for AndroidX RecyclerView's internals (ViewHolder, Recycler, ChildHelper and its bucket
// and callback, the item animator's callback and holder info) under the names the unnamed pieces
// use. Called members only.
package unnamed

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A view holder; its view knows it (through the view's tag). */
class ItemHolder(@JvmField val itemView: View) {
  @JvmField var shadowedHolder: ItemHolder? = null
  @JvmField var shadowingHolder: ItemHolder? = null
  @JvmField var flags = 0
  @JvmField var ownerRecyclerView: RecyclerView? = null
  @JvmField var recyclable = true

  init {
    itemView.tag = this
  }

  fun setIsRecyclable(value: Boolean) {
    recyclable = value
  }

  fun isInvalid() = flags and INVALID != 0

  fun isTmpDetached() = flags and TMP_DETACHED != 0

  companion object {
    const val INVALID = 8
    const val TMP_DETACHED = 256
  }
}

class ItemHolderInfo

class AnimatorCallback(@JvmField val recyclerView: RecyclerView)

/** Holders in scrap, and the pool of recycled ones. */
class ViewRecycler {
  @JvmField val scrap = ArrayList<ItemHolder>()
  @JvmField val pool = ArrayList<ItemHolder>()

  fun unscrapView(holder: ItemHolder) {
    scrap.remove(holder)
  }

  fun recycleHolder(holder: ItemHolder) {
    pool.add(holder)
  }
}

/** Hidden flags by child index; removing an index moves the later ones down. */
class ChildBucket : java.util.BitSet() {
  fun remove(index: Int): Boolean {
    val was = get(index)
    for (i in index until length()) set(i, get(i + 1))
    return was
  }
}

class ChildCallback(@JvmField val owner: Any) {
  fun removeViewAt(index: Int) = (owner as RecyclerView).removeViewAt(index)
}

/** The children's helper: the bucket, the callback to the owner, and the views kept hidden. */
class ChildViewHelper(callback: ChildCallback) {
  @JvmField val bucket = ChildBucket()
  @JvmField val callback: Any = callback
  @JvmField val hiddenViews = ArrayList<View>()

  fun unhideView(view: View) {
    hiddenViews.remove(view)
  }
}
