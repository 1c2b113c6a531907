package com.ixlerel.dev6716.app753441;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its number of columns to the width of its recycler view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/* The spans count. */
	protected int columns;

	/* The recycler view weak reference. */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

	/**
	 * Instantiates a new column grid layout manager.
	 *
	 * @param context
	 *          the context
	 * @param spanCount
	 *          the span count
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Calculate the number of columns.
	 * 
	 * @param columns
	 *          The default number of columns
	 */

	protected final int computeSpanCount(int columns) {
		// Without an attached view, the given count is kept.
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return columns;
		}

		// The width is 0 before the first layout. The listener recomputes once the view has been
		// laid out.
		if (recyclerView.getWidth() == 0) {
			ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
			return columns;
		}

		Context context = recyclerView.getContext();
		if (ScreenUtils.isWideScreen(context)) {
			final int recyclerViewWidth = recyclerView.getWidth();
			// Target column width is the screen width split into the current count. Counts from
			// columns to columns + 8 are tried, and the one whose column width is nearest the
			// target wins. The search stops once the distance grows. Example: screen 1200 and
			// columns 3 give a target of 400. A 1600 px view tries 3→533 (off by 133), 4→400 (0),
			// then 5→320 (80) is worse, so the result is 4.
			final int maxColumnWidth = ScreenUtils.getScreenWidth(context) / columns;
			int closestNumberOfColumns = columns;
			int closestNumberOfColumnsDelta = Integer.MAX_VALUE;
			int closestNumberOfColumnsLastDelta = Integer.MAX_VALUE;
			for (int i = 0; i < 9; i++) {
				// Candidates start at the current count, so on a wide screen the result is never
				// below it.
				final int numberOfColumns = columns + i;
				final int numberOfColumnsWidth = recyclerViewWidth / numberOfColumns;
				final int numberOfColumnsDelta = Math.abs(numberOfColumnsWidth - maxColumnWidth);
				if (numberOfColumnsDelta < closestNumberOfColumnsDelta) {
					closestNumberOfColumns = numberOfColumns;
					closestNumberOfColumnsDelta = numberOfColumnsDelta;
				} else if (numberOfColumnsDelta > closestNumberOfColumnsLastDelta) {
					break;
				}
				closestNumberOfColumnsLastDelta = numberOfColumnsDelta;
			}
			return closestNumberOfColumns;
		} else {
			return columns;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<RecyclerView>(view);
		final int columns = computeSpanCount(this.columns);
		setSpanCount(columns);
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Mirrors the span count so the next computation starts from it.
		columns = spanCount;
	}

	/**
	 * the span layout listener.
	 */
	protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		/* the recycler view. */
		private RecyclerView recyclerView;

		/**
		 * Create a new SpanLayoutListener with given parameters.
		 * 
		 * @param recyclerView the recycler view
		 */
		public SpanLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first so it runs only once. removeOnGlobalLayoutListener
			// exists from API 16; older versions only have removeGlobalOnLayoutListener.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// Assumes the view still uses a GridLayoutManager.
			GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
			final int columns = computeSpanCount(ColumnGridLayoutManager.this.columns);
			layoutManager.setSpanCount(columns);
		}

	}

}
