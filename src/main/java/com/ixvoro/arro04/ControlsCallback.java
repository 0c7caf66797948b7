/*
 * Blink step for Audio74338's time view, driven by its prepared field; repeated runs toggle the
 * view's visibility.
 */
package com.ixvoro.arro04;

import android.view.View;

final class ControlsCallback implements Runnable {

    final Audio74338 activity;

    ControlsCallback(Audio74338 audio74338) {
        activity = audio74338;
    }

    /**
     * Each run shows or hides the current time from the flag and then flips it, so runs
     * alternate.
     */
    public final void run() {
        // Without a view the flag is not flipped, so blinking resumes from the same phase once the
        // view exists.
        if (activity.currentTimeView != null) {
            if (activity.prepared) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.prepared = !activity.prepared;
        }
    }
}
