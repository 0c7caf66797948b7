/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY with x at 0, reading the value
 * when run executes rather than when the runnable is built.
 */
package com.ixvoro.arro04;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    final Audio74333 activity;
    final ScrollView scrollView;

    ScrollRunnable(final Audio74333 activity, final ScrollView scrollView) {
        super();
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
