/*
 * Scrolls the given view back to the vertical offset saved in trackInfoScrollY, keeping the
 * horizontal position at zero.
 */
package com.eltedex.anashidafasy;

import android.widget.ScrollView;

final class ScrollToPosition implements Runnable {
  final Audio65236 activity;
  final ScrollView scrollView;
  
  ScrollToPosition(Audio65236 audioActivity, ScrollView scroll) {
    activity = audioActivity;
    scrollView = scroll;
  }
  
  public final void run() {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
}
