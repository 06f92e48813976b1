// Stand-in for AndroidX RecyclerView (androidx.recyclerview.widget.RecyclerView): a ViewGroup
// with its recycler, child helper and the members the unnamed pieces call, under their short names.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import unnamed.ChildCallback;
import unnamed.ChildViewHelper;
import unnamed.ItemHolder;
import unnamed.ViewRecycler;

public class RecyclerView extends ViewGroup {
    public final ViewRecycler w = new ViewRecycler();
    public final ChildViewHelper z = new ChildViewHelper(new ChildCallback(this));
    /** Nesting of the calls that hold back layout requests. */
    public int interceptDepth;

    public RecyclerView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /** Starts holding back layout requests. */
    public void Y() {
        interceptDepth++;
    }

    /** Stops holding them back; the outermost stop lays out again when asked to. */
    public void Z(boolean performLayout) {
        if (interceptDepth > 0) {
            interceptDepth--;
        }
        if (interceptDepth == 0 && performLayout) {
            requestLayout();
        }
    }

    /** The holder of a child view. */
    public static ItemHolder F(View view) {
        return view == null ? null : (ItemHolder) view.getTag();
    }

    /** Takes an unused holder back into the recycler. */
    public void D(ItemHolder holder) {
        w.recycleHolder(holder);
    }

    @Override
    public void removeDetachedView(View child, boolean animate) {
        super.removeDetachedView(child, animate);
    }
}
