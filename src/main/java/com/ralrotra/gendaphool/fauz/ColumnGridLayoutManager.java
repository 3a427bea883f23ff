package com.ralrotra.gendaphool.fauz;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Starts from the requested span count and, on large screens, may raise it so columns keep roughly
 * the width they would have at that count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View view = this.recyclerView;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            //update span count
            // Starts from the field, the requested count, which only a setSpanCount call from
            // outside changes; the raised count goes straight to the grid.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Returns newSpanCount unchanged if there is no view, if its width is still 0 or if the screen
     * is not large.
     */
    protected final int computeSpanCount(int newSpanCount) {
        int computedSpanCount = newSpanCount;

        final RecyclerView recyclerView = this.recyclerViewRef.get();

        // We asked to update the span count but recycler view doesn't exist
        if (recyclerView == null) {
            return newSpanCount;
        }

        final int width = recyclerView.getWidth();

        // We asked to update the span count but recyclerView width not yet
        // available in the view hierarchy
        // -> invoke SpanUpdateListener to do delayed update when width
        // available
        if (width == 0) {
            final ViewTreeObserver treeObserver = recyclerView.getViewTreeObserver();
            final SpanUpdateListener listener = new SpanUpdateListener(recyclerView);

            // The listener removes itself on its first call, so each zero-width call registers
            // exactly one pending recompute.
            treeObserver.addOnGlobalLayoutListener(listener);

            return newSpanCount;
        }

        final Context context = recyclerView.getContext();

        if(ScreenUtils.isLargeScreen(context)) {
        	// The requested span count indicates the minimum number of
        	// columns
        	final int contentWidth = ScreenUtils.getContentWidth(context);
        
        	// Example: content width 1200 and 3 spans gives an ideal width of 400; with a view
        	// width of 1600 the loop picks 4 columns (400 each).
        	final int idealColumnWidth = contentWidth / newSpanCount;
        
        	// The search stops after at most 9 candidates, newSpanCount to newSpanCount + 8, so
        	// the count never goes below the requested minimum.
        	final int maxLooks = 9;
        
        	int currentColumns;
        	int currentColumnWidth;
        
        	int lastDiffWidth = Integer.MAX_VALUE;
        	int bestColumnDiffWidth = Integer.MAX_VALUE;
        
        	// Loop through candidate span counts looking for
        	// the number of columns whose width is closest
        	// to the ideal column width.
        
        	for (int k = 0; k < maxLooks; k++) {
        		currentColumns = newSpanCount + k;
        		currentColumnWidth = width / currentColumns;
        
        		final int diffWidth = Math.abs(currentColumnWidth - idealColumnWidth);
        
        		if (diffWidth < bestColumnDiffWidth) {
        			// A better column count, remember it
        			computedSpanCount = currentColumns;
        			bestColumnDiffWidth = diffWidth;
        		} else if (diffWidth > lastDiffWidth) {
        			// Moving away from the ideal width again
        			break;
        		}

        		lastDiffWidth = diffWidth;
        	}
        }

        return computedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Cleared on detach so computeSpanCount stops resizing a view that is no longer shown.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    @Override
    public void setSpanCount(int spanCount) {
    	super.setSpanCount(spanCount);
    	
    	this.spanCount = spanCount;
    }
}
