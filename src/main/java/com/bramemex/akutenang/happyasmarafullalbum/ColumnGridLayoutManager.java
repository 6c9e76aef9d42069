package com.bramemex.akutenang.happyasmarafullalbum;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its span count to the width
 * of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * The reference is weak so it does not keep a detached RecyclerView alive. An empty reference
     * stands for "not attached", which avoids null checks.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
      new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Tries span counts from spanCount up to spanCount + 8 and keeps the
    // one whose item width is closest to the desired item width.
    protected final int computeSpanCount(int spanCount) {
        // With no attached view, the span count is returned unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // The width is 0 before the first layout. The listener recomputes once the view is
        // measured.
        if (recyclerView.getWidth() == 0) {
          recyclerView.
            getViewTreeObserver().addOnGlobalLayoutListener(
              new SpanRefreshListener(recyclerView));
          return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context)) {
          int goodSpanCount = spanCount;
          int goodDiff = Integer.MAX_VALUE;
          int recyclerViewWidth = recyclerView.getWidth();
          // spanCount must be above 0 here. Example: screen 1200, spanCount 3 gives a desired
          // width of 400. With a view width of 2400, the differences are 400, 200, 80, 0, then 58,
          // so the loop stops and 6 columns are used.
          int desiredItemWidth = ScreenUtils.getScreenWidth(context) / spanCount;
          int previousDiff = Integer.MAX_VALUE;
          // Tries at most nine counts and never goes below the given spanCount. Integer division
          // rounds item widths down.
          for (int testSpanCount = spanCount;
              testSpanCount < spanCount + 9; testSpanCount++) {
            int itemWidth = recyclerViewWidth / testSpanCount;
            int diff = Math.abs(itemWidth - desiredItemWidth);
            if (diff < goodDiff) {
              goodDiff = diff;
              goodSpanCount = testSpanCount;
            }
            else if (diff > previousDiff) {
              break;
            }
            previousDiff = diff;
          }

          return goodSpanCount;
        }
        else {
          return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference is refreshed before computing, because detaching clears it.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The computed count goes to the grid alone, so spanCount keeps the count asked for.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
        RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanRefreshListener implements
      ViewTreeObserver.OnGlobalLayoutListener {

      private RecyclerView recyclerView;

      public SpanRefreshListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
      }

      @SuppressWarnings("deprecation")
      @Override
      public final void onGlobalLayout() {
          // Remove the listener to avoid multiple calls
          // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean) on. Older versions
          // need the deprecated name.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
              recyclerView.getViewTreeObserver().
                removeGlobalOnLayoutListener(this);
          }
          else {
              recyclerView.getViewTreeObserver().
                removeOnGlobalLayoutListener(this);
          }

          // As on attaching, the computed count goes to the grid alone. If the manager has been
          // detached since, computeSpanCount returns the count unchanged.
          ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(
            ColumnGridLayoutManager.this.spanCount));
      }
  }
}
