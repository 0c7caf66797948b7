/*
 * Holds an Audio74338 and a ScrollView. When run, it scrolls the view to x 0 and to the activity's
 * infoScrollY, read at run time rather than at construction.
 */
package com.ixvoro.arro04;

import android.widget.ScrollView;

final class ScrollPositionRestorer implements Runnable {

    final Audio74338 activity;
    final ScrollView scrollView;

    ScrollPositionRestorer(Audio74338 audio74338, ScrollView scrollView) {
        activity = audio74338;
        this.scrollView = scrollView;
    }

    /**
     * Restores the saved vertical scroll offset of the track info dialog.
     */
    public final void run() {
        scrollView.scrollTo(0, activity.infoScrollY);
    }
}
