/*
 * Runnable holding the screen and its scroll view. It reads trackInfoScrollY when it runs, not
 * when it is built, so a value saved in between is the one applied.
 */
package com.ixvoro.arro04;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll offset of the info view.
 */
final class PlayerScrollRunnable implements Runnable {
    final Audio74335 activity;
    final ScrollView scrollView;

    PlayerScrollRunnable(final Audio74335 activity, final ScrollView scrollView) {
        super();
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // The horizontal offset is always reset to 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
