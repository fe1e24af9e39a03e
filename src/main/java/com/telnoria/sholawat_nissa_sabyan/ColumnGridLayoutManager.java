/*
 * A GridLayoutManager that, on large screens, picks the column count whose column width is closest
 * to the width one column would have if the default count spanned the full screen. The count is
 * computed on attach. If the RecyclerView has not been laid out yet (width 0), a one-shot global
 * layout listener recomputes the count after layout.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is reset to empty on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Example: a screen width of 1200 with a default of 3 gives an ideal width of 400. With a row
     * width of 1000, count 3 gives 333 (diff 67) and count 4 gives 250 (diff 150, greater than
     * 67), so the loop stops and 3 is kept. At most nine counts are tried.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return defaultSpanCount;
        }

        int rowWidth = recyclerView.getWidth();

        if (rowWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (!ScreenUtils.isLargeScreen(context)) {
            return defaultSpanCount;
        }

        int spanCount = defaultSpanCount;
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int idealColumnWidth = screenWidth / defaultSpanCount;
        int i;
        int count;
        int diff;
        int lastDiff = Integer.MAX_VALUE;
        int smallestDiff = Integer.MAX_VALUE;

        // Pick the column count whose column width is closest to the ideal width.
        for (i = 0; i < 9; i++) {
            count = defaultSpanCount + i;
            int columnWidth = rowWidth / count;
            diff = Math.abs(columnWidth - idealColumnWidth);

            if (diff < smallestDiff) {
                spanCount = count;
                smallestDiff = diff;
            } else if (diff > lastDiff) {
                break;
            }

            lastDiff = diff;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The last recorded spanCount is the starting default, so each recomputation builds on the
        // value set before it.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so it runs once per zero-width
            // attach; versions before Jelly Bean only have the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            int spanCountUpdated = calculateSpanCount(spanCount);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCountUpdated);
        }
    }
}
