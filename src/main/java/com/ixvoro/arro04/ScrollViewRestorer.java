/*
 * Holds a ScrollView and reads Audio74336's trackInfoScrollY only when run, so the offset stored
 * at that moment is the one applied, with x fixed at 0.
 */
package com.ixvoro.arro04;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll offset of Audio74336's track info view.
 */
final class ScrollViewRestorer implements Runnable {
    final Audio74336 activity;
    final ScrollView scrollView;

    ScrollViewRestorer(final Audio74336 activity, final ScrollView scrollView) {
        super();
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
