package com.ixvoro.arro04;

import android.widget.ScrollView;

/**
 * Task that scrolls the track info dialog's scroll view to
 * the previously saved scroll Y position.
 */
final class ScrollToPositionTask2 implements Runnable {
    final Audio65546 activity;
    final ScrollView scrollView;

    ScrollToPositionTask2(Audio65546 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // Only the vertical offset is restored. x is always reset to 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
