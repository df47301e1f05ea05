package com.renlavel.pd;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Calculates span count based on recycler view width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Span counts from initialSpanCount to initialSpanCount + 8 are tried.
   */
  private static final int MAX_ADJACENT_MIN_DIFFS = 9;

  /**
   * Span count last set on this layout manager by its user.
   * This value is used as the basis for an adjusted span count,
   * which does not replace it.
   */
  protected int spanCount;

  /**
   * RecyclerView this layout manager is attached to, or null when detached.
   */
  protected WeakReference<RecyclerView> recyclerViewRef =
      new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(Context context, int initialSpanCount) {
    super(context, initialSpanCount);
  }

  /**
   * Arrive at a span count that most reasonably approximates
   * the number of columns required to display a column of the
   * target width, or the width of cells in a single column
   * list.
   *
   */
  protected final int computeSpanCount(int initialSpanCount) {
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) return initialSpanCount;
    // Before the first layout the width is 0. A one-shot listener recomputes the span count once
    // the view has been measured.
    if (recyclerView.getWidth() == 0) {
      ViewTreeObserver vto = recyclerView.getViewTreeObserver();
      vto.addOnGlobalLayoutListener(
          new SpanCountUpdater(recyclerView));
      return initialSpanCount;
    }
    Context context = recyclerView.getContext();
    if (!DisplayUtils.isLargeScreen(context)) {
      return initialSpanCount;
    }

    // Example: screen 1600 and initial 2 give a target of 800. In a view 2400 wide, span 2 is 1200
    // wide (diff 400) and span 3 is 800 (diff 0). Span 4 is 600 (diff 200), which rises, so 3 is
    // returned.
    int targetWidth = DisplayUtils.getScreenWidth(context) / initialSpanCount;
    int spanCount = initialSpanCount;
    int width = recyclerView.getWidth();
    int minDiff = Integer.MAX_VALUE;
    int previousDiff = Integer.MAX_VALUE;

    for (int i = 0; i < MAX_ADJACENT_MIN_DIFFS; ++i) {
      int currentSpanCount = initialSpanCount + i;
      int columnWidth = width / currentSpanCount;
      int currentDiff = Math.abs(columnWidth - targetWidth);
      if (currentDiff < minDiff) {
        minDiff = currentDiff;
        spanCount = currentSpanCount;
      }
      else if (currentDiff > previousDiff) {
        return spanCount; // diff increasing - looks like local minimum.
      }
      previousDiff = currentDiff;
    }

    return spanCount;
  }

  @Override public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerViewRef = new WeakReference<RecyclerView>(view);
    // Recomputed from the span the user set, so reattaching gives the same count.
    super.setSpanCount(computeSpanCount(spanCount));
  }

  @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // Cleared so computeSpanCount returns its input unchanged while detached.
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  /**
   * Overriding this to keep spanCount member in sync.
   */
  @Override public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  protected final class SpanCountUpdater
      implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      int sdk = Build.VERSION.SDK_INT;
      if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver()
            .removeGlobalOnLayoutListener(this);
      }
      else {
        recyclerView.getViewTreeObserver()
            .removeOnGlobalLayoutListener(this);
      }

      // Uses the layout manager's current ref, so a detach before this layout leaves the span
      // count unchanged.
      int spanCount = computeSpanCount(
          ColumnGridLayoutManager.this.spanCount);
      ColumnGridLayoutManager.super.setSpanCount(spanCount);
    }
  }
}
