/*
 * Checks on a 1600dp-wide mdpi screen, with a RecyclerView laid out 2400 pixels wide, how many
 * columns ColumnGridLayoutManager settles on when it is built with a span of 2. On a large screen
 * the span changes to 3, whether the manager is set before or after the first layout pass. On a
 * normal screen it stays at 2.
 */
package com.renlavel.pd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Screens 1600 pixels wide, with a list 2400 pixels wide. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

  Activity activity;
  FrameLayout frame;
  RecyclerView list;

  @Before
  public void start() {
    // Every view needs this running activity as its context, and the frame is later set as its
    // content.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    frame = new FrameLayout(activity);
    list = new RecyclerView(activity);
    frame.addView(list, new FrameLayout.LayoutParams(2400, 500));
  }

  /**
   * With true the manager is attached before the layout pass runs; with false it is attached to a
   * list that is already measured.
   */
  ColumnGridLayoutManager attach(boolean beforeLayout) {
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    if (beforeLayout) {
      list.setLayoutManager(manager);
    }
    activity.setContentView(frame);
    // Idling the main looper runs the pending layout pass, so the list has its 2400-pixel width
    // before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
    if (!beforeLayout) {
      list.setLayoutManager(manager);
    }
    return manager;
  }

  @Test
  @Config(qualifiers = "w1600dp-h1000dp-large-mdpi")
  public void largeScreenSpanFollowsTheWidth() {
    assertEquals(3, attach(false).getSpanCount());
  }

  @Test
  @Config(qualifiers = "w1600dp-h1000dp-large-mdpi")
  public void largeScreenSpanFollowsTheWidthOnceLaidOut() {
    ColumnGridLayoutManager manager = attach(true);
    assertEquals(3, manager.getSpanCount());

    // Once the list is out of the frame, computeSpanCount gives back the value passed in, so 5
    // gives 5; after it is put back, getSpanCount is again 3.
    frame.removeView(list);
    assertEquals(5, manager.computeSpanCount(5));
    frame.addView(list);
    assertEquals(3, manager.getSpanCount());
  }

  @Test
  @Config(qualifiers = "w1600dp-h1000dp-normal-mdpi")
  public void normalScreenKeepsTheSpan() {
    assertEquals(2, attach(false).getSpanCount());
  }
}
