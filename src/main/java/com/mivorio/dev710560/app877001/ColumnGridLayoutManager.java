package com.mivorio.dev710560.app877001;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the given count while detached or not laid out. Otherwise it searches only upward,
     * up to count + 8, for the count whose column width best matches display width / count.
     * Example: display 1080, count 2 gives a target of 540. With a view width of 1600, 2 columns
     * give 800 (diff 260), 3 give 533 (diff 7) and 4 give 400 (diff 140, rising), so the result is
     * 3.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = recyclerViewRef.get();

        if (rv == null) {
            return spanCount;
        }
        // The listener removes itself on the first layout, so each call made here adds at most one
        // recomputation.
        if (rv.getWidth() == 0) {
            // The view is not laid out yet. Return current spancount but also register a layout listener
            // to adjust the column count once the view has been laid out.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(rv));
            return spanCount;
        }

        Context c = rv.getContext();
        if (ThemeUtils.useAdaptiveColumns(c)) {
            int width = rv.getWidth();
            int columnWidth = ThemeUtils.getDisplayWidth(c) / spanCount;
            int diffMin = Integer.MAX_VALUE;
            int foundSpam = spanCount;
            int lastDiff = Integer.MAX_VALUE;
            for (int delta = 0; delta < 9; delta++) {
                int checkSpam = spanCount + delta;
                int checkWidth = width / checkSpam;
                int diff = Math.abs(checkWidth - columnWidth);
                if (diff < diffMin) {
                    diffMin = diff;
                    foundSpam = checkSpam;
                } else if (diff > lastDiff) {
                    // No need to check more; column width is grown again
                    return foundSpam;
                }
                lastDiff = diff;
            }
            return foundSpam;
        } else {
            rv.getWidth();
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly and reset on detach, so computeSpanCount() falls back to the current count
        // once the view is gone.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setComputedSpanCount(this);
    }

    /** The adapted count does not replace spanCount, the count to adapt from. */
    private void setComputedSpanCount(GridLayoutManager lm) {
        int base = spanCount;
        lm.setSpanCount(computeSpanCount(base));
        spanCount = base;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Overridden to keep track of the span count that callers set, which the adaptation starts
     * from.
     *
     * @param count the new span count
     */
    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        spanCount = count;
    }

    /**
     * Listener to laid out view event
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Applies to the view's current layout manager, which may no longer be this one.
            GridLayoutManager lm = (GridLayoutManager)recyclerView.getLayoutManager();
            setComputedSpanCount(lm);
        }
    }
}
