/*
 * Reads size facts from the context's resources, so the answers follow the current configuration,
 * such as rotation.
 */
package com.renlavel.pd;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layout decisions.
 */
public class DisplayUtils {

  /** True when the screen size is large or bigger. */
  public static boolean isLargeScreen(Context context) {
    // The mask keeps only the size bits. The size values rise from small to xlarge, so the
    // comparison below also counts xlarge.
    int size = context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /** The display's width in pixels. */
  public static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
