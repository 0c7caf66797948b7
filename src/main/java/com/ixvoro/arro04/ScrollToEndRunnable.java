/*
 * Holds an Audio74343 and a ScrollView. It reads activity.scrollY when run, not when constructed,
 * so a value changed between creation and running is the one applied.
 */
package com.ixvoro.arro04;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable {

    final Audio74343 activity;
    final ScrollView scrollView;

    ScrollToEndRunnable(Audio74343 audio74343, ScrollView scrollView) {
        activity = audio74343;
        this.scrollView = scrollView;
    }

    /**
     * Restores the saved vertical scroll offset of the track info dialog; the horizontal offset
     * goes to 0.
     */
    public final void run() {
        scrollView.scrollTo(0, activity.scrollY);
    }
}
