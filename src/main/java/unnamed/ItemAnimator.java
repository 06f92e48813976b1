/*
 * Provides a base for item animators, holding a callback, listeners and four durations, and
 * leaving change, remove, run and isRunning to subclasses. restoreAnimatedView returns a holder
 * whose animation ended to a recyclable state. It clears its shadow links and, unless flag 16 is
 * set, removes the view from the RecyclerView's children when it is absent or marked in the child
 * bucket, then recycles its holder. recycleIfUnused passes a holder to its owning RecyclerView
 * only when it is valid and flag 4 is clear.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class ItemAnimator {
    public AnimatorCallback callback;
    public ArrayList listeners;
    public long removeDuration;
    public long moveDuration;
    public long changeDuration;
    public long addDuration;

    public final void restoreAnimatedView(ItemHolder holder) {
        boolean removed;
        AnimatorCallback animatorCallback = this.callback;
        // With no callback attached there is no RecyclerView to restore into, so the holder is
        // left unchanged apart from nothing at all.
        if (animatorCallback != null) {
            RecyclerView recyclerView = animatorCallback.recyclerView;
            holder.setIsRecyclable(true);
            View view = holder.itemView;
            // The shadowed link is dropped only when no shadowing holder exists. The shadowing
            // link is then cleared unconditionally.
            if (holder.shadowedHolder != null && holder.shadowingHolder == null) {
                holder.shadowedHolder = null;
            }
            holder.shadowingHolder = null;
            if ((holder.flags & 16) == 0) {
                ViewRecycler recycler = recyclerView.w;
                // Y() and Z() bracket the removal below. Z receives the negated removal result.
                recyclerView.Y();
                ChildViewHelper childHelper = recyclerView.z;
                ChildBucket bucket = childHelper.bucket;
                RecyclerView childParent = (RecyclerView) ((ChildCallback) childHelper.callback).owner;
                int indexOfChild = childParent.indexOfChild(view);
                // A view that is not a child of the RecyclerView is only unhidden, but it still
                // counts as removed so its holder is recycled below.
                if (indexOfChild == -1) {
                    childHelper.unhideView(view);
                    removed = true;
                } else if (!bucket.get(indexOfChild)) {
                    removed = false;
                } else {
                    bucket.remove(indexOfChild);
                    childHelper.unhideView(view);
                    ((ChildCallback) childHelper.callback).removeViewAt(indexOfChild);
                    removed = true;
                }
                if (removed) {
                    ItemHolder removedHolder = RecyclerView.F(view);
                    recycler.unscrapView(removedHolder);
                    recycler.recycleHolder(removedHolder);
                }
                recyclerView.Z(!removed);
                // A view that stays, but is temporarily detached, is removed as a detached view.
                if (!removed && holder.isTmpDetached()) {
                    recyclerView.removeDetachedView(view, false);
                }
            }
        }
    }

    public static void recycleIfUnused(ItemHolder holder) {
        int flags = holder.flags;
        // Both conditions must hold, along with a non-null owner; otherwise the call does nothing.
        if (!holder.isInvalid() && (flags & 4) == 0) {
            RecyclerView recyclerView = holder.ownerRecyclerView;
            if (recyclerView != null) {
                recyclerView.D(holder);
            }
        }
    }

    public abstract boolean animateChange(ItemHolder oldHolder, ItemHolder newHolder, ItemHolderInfo preInfo, ItemHolderInfo postInfo);

    public abstract void animateRemove(ItemHolder holder);

    public abstract boolean isRunning();

    public abstract void runPendingAnimations();
}
