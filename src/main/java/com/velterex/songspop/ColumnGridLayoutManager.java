/*
 * Raises a GridLayoutManager's column count on large screens so column widths fit the
 * RecyclerView's actual width. The count given to setSpanCount is kept as the requested base.
 * calculateSpanCount derives the applied count from it when the manager is attached, or after the
 * first layout if the view has no width yet.
 */
package com.velterex.songspop;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Null while detached, which makes calculateSpanCount return the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;
    
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    /**
     * n must be positive, since the screen width is divided by it. For example, with a screen
     * width of 1200 and n of 3, the target is 400. For a view 1600 wide, 3 columns give 533 (gap
     * 133), 4 give 400 (gap 0), and 5 give 320 (gap 80). Because the gap grew, 4 is returned.
     */
    protected final int calculateSpanCount(final int n) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return n;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recalculate once the view has a width
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new RecyclerLayoutListener(recyclerView));
            return n;
        }
        final Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            final int width = recyclerView.getWidth();
            final int targetWidth = ScreenUtils.getScreenWidth(context) / n;
            int bestCount = n;
            int lastGap = Integer.MAX_VALUE;
            int bestGap = Integer.MAX_VALUE;
            // Pick the column count whose column width is closest to the target width
            for (int i = 0; i < 9; ++i) {
                final int count = i + n;
                // Integer division rounds column widths down. The loop tries counts n through n +
                // 8 and stops as soon as the gap grows from one count to the next.
                final int gap = Math.abs(width / count - targetWidth);
                if (gap < bestGap) {
                    bestGap = gap;
                    bestCount = count;
                }
                else if (gap > lastGap) {
                    return bestCount;
                }
                lastGap = gap;
            }
            return bestCount;
        }
        return n;
    }
    
    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Recalculated on every attach from the requested count, not from the count applied last
        // time.
        super.setSpanCount(this.calculateSpanCount(this.spanCount));
    }
    
    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Stored as the requested count. The calculated count is applied with super.setSpanCount,
        // so every calculation starts from the requested count.
        this.spanCount = spanCount;
    }
    
    protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;
        
        public RecyclerLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        @Override
        public final void onGlobalLayout() {
            // Removing the listener makes it run once. Before API 16, the removal method is named
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // super.setSpanCount applies the result without overwriting the requested spanCount
            // field.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
