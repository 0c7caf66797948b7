package com.ixvoro.arro04;

import android.view.View;

/**
 * Blinks the current-time view, using blinkVisible as the blink phase.
 */
final class BlinkRunnable3 implements Runnable {
    final Audio74333 activity;

    BlinkRunnable3(final Audio74333 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkVisible) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, not GONE, so the view keeps its layout space while hidden.
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // Toggle so the next run flips the visibility
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
