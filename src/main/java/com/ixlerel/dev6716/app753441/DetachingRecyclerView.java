/*
 * A RecyclerView that removes its adapter whenever it leaves its window.
 */
package com.ixlerel.dev6716.app753441;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

  // CTOR

  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // True recycles the current item views too; after reattaching, no items show until an adapter
    // is set again.
    swapAdapter(null, true);
  }
}
