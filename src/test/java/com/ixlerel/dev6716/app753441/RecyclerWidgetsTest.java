/*
 * Checks two list widgets under Robolectric: the span count that ColumnGridLayoutManager chooses
 * after a real layout at two screen widths, and DetachingRecyclerView dropping its adapter when it
 * is removed from the window.
 */
package com.ixlerel.dev6716.app753441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecyclerWidgetsTest {

  private static int spanCountAfterLayout(int viewWidthPx) {
    // Each call builds its own activity, so the layout depends only on the view width and the
    // test's screen qualifiers.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recycler = new RecyclerView(activity);
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
    recycler.setLayoutManager(manager);
    FrameLayout root = new FrameLayout(activity);
    // The width is exact in pixels; with the mdpi qualifiers used here, one dp is one pixel.
    root.addView(recycler, new FrameLayout.LayoutParams(viewWidthPx, ViewGroup.LayoutParams.MATCH_PARENT));
    activity.setContentView(root);
    // Idling the main looper runs the layout pass, so the span count read afterwards comes from a
    // layout at this width.
    ShadowLooper.idleMainLooper();
    // Guards that the view really has the requested width before its span count is trusted.
    assertEquals(viewWidthPx, recycler.getWidth());
    return manager.getSpanCount();
  }

  @Test
  @Config(qualifiers = "w1200dp-h800dp-mdpi")
  public void onAWideScreenTheGridTakesTheColumnCountNearestTheScreensColumnWidth() {
    // Screen 1200 px split in 3 gives 400 px columns; a 1600 px view fits 4 of them.
    assertEquals(4, spanCountAfterLayout(1600));
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-mdpi")
  public void onANarrowScreenTheGridKeepsItsColumnCount() {
    // The 360 px screen leaves the count at 3, even though the view itself is 1600 px wide.
    assertEquals(3, spanCountAfterLayout(1600));
  }

  @Test
  public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout root = new FrameLayout(activity);
    activity.setContentView(root);
    DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
    recycler.setLayoutManager(new LinearLayoutManager(activity));
    recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

      @Override
      public int getItemCount() {
        return 2;
      }
    });
    root.addView(recycler);
    // The attach and the first layout run here, so the adapter is checked while the view is in the
    // window.
    ShadowLooper.idleMainLooper();
    assertNotNull(recycler.getAdapter());
    root.removeView(recycler);
    // Checked straight after removeView() with no looper idle, so the adapter is dropped
    // synchronously on detach.
    assertNull(recycler.getAdapter());
  }
}
