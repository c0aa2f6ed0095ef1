package com.velterex.songspop;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, picks a span count that keeps each column close to the width it would have if
 * the screen were split into the requested number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so a detached RecyclerView is not held alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;
    
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    /**
     * Returns n unchanged when there is no view, no width yet, or no large screen. Otherwise it
     * tries n to n+8 and stops once the gap starts growing. Example: screen 1200, n=3, target 400,
     * view 2000: 3→666 (gap 266), 4→500 (100), 5→400 (0), 6→333 (67), so it returns 5.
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
            final int n2 = ScreenUtils.getScreenWidth(context) / n;
            int n3 = n;
            int n4 = Integer.MAX_VALUE;
            int n5 = Integer.MAX_VALUE;
            // Pick the column count whose column width is closest to the target width
            for (int i = 0; i < 9; ++i) {
                final int n6 = i + n;
                final int abs = Math.abs(width / n6 - n2);
                if (abs < n5) {
                    n5 = abs;
                    n3 = n6;
                }
                else if (abs > n4) {
                    return n3;
                }
                n4 = abs;
            }
            return n3;
        }
        recyclerView.getWidth();
        return n;
    }
    
    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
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
            final View view = this.recyclerView;
            // The listener removes itself so the count is recalculated once, after the first
            // layout. Below API 16 only the older method name exists.
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
