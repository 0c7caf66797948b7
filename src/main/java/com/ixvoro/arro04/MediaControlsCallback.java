/*
 * A Runnable bound to one Audio74336 that toggles the visibility of its currentTimeView on every
 * run.
 */
package com.ixvoro.arro04;

import android.view.View;

/**
 * The blink task of Audio74336's MediaControls: each run shows or hides the time label from
 * blinkVisible and then flips it, so runs alternate.
 */
final class MediaControlsCallback implements Runnable {
    final Audio74336 activity;

    MediaControlsCallback(final Audio74336 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no view the flag stays as it is, so nothing changes until a view exists.
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkVisible) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
