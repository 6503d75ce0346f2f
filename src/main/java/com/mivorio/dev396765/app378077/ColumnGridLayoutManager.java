/*
 * Grid layout manager whose span count adapts to the RecyclerView's width. columnCount keeps the
 * requested base count, and when ThemeUtils allows adjustment the applied count is the one, from
 * the base up to eight above it, whose column width is closest to ThemeUtils' base width divided
 * by the base. The count is recomputed when the manager is attached to a window, or after the next
 * layout if the view has no width yet.
 */
package com.mivorio.dev396765.app378077;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference so the manager does not keep the view alive; it is empty while detached,
     * and computeSpanCount then returns the base count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Example: base 2 with a base width of 600 gives a desired width of 300. On a 1000-wide view,
     * 2 columns differ by 200 and 3 columns by 33, which is best. 4 columns differ by 50, worse
     * than the previous 33, so the loop stops and 3 is returned.
     */
    protected final int computeSpanCount(int columnCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null)
            return columnCount;
        if (rv.getWidth() == 0) {
            // not laid out yet; recompute once the width is known
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return columnCount;
        }
        Context context = rv.getContext();
        if (!ThemeUtils.shouldAdjustColumns(context)) {
            rv.getWidth();
            return columnCount;
        }

        // pick the column count whose width is closest to the desired column width
        int rvWidth = rv.getWidth();
        int desiredColWidth = ThemeUtils.getBaseWidth(context) / columnCount;
        int bestColCount = columnCount;
        int bestColDiff = Integer.MAX_VALUE;
        int prevColDiff = Integer.MAX_VALUE;
        // The count is never lowered below the base; the search stops at the first candidate that
        // neither improves on the best nor beats the previous one.
        for (int i = 0; i < 9; i++) {
            int newColCount = columnCount + i;
            int newColWidth = rvWidth / newColCount;
            int newColDiff = Math.abs(newColWidth - desiredColWidth);
            if (newColDiff < bestColDiff) {
                bestColCount = newColCount;
                bestColDiff = newColDiff;
            } else if (newColDiff > prevColDiff)
                break;
            prevColDiff = newColDiff;
        }
        return bestColCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Calling the superclass setter skips the override, so columnCount stays at the requested
        // base. Otherwise an adjusted 3 would become the next base and shrink the desired width to
        // 600/3.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference on detach makes later computations fall back to the base count
        // until the next attach.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Every span count set through this method, including the one the superclass constructor
        // sets, becomes the base for the next computation.
        this.columnCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            final View view = recyclerView;
            // The listener removes itself first so it runs once per registration; below Jelly Bean
            // only the older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            // If this manager is still in use, the superclass setter keeps columnCount at the
            // base; another manager set in the meantime gets the count computed from this
            // manager's base.
            if (gridLayoutManager == ColumnGridLayoutManager.this)
                ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
            else
                gridLayoutManager.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
