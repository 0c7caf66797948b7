package com.ixvoro.arro04;

/**
 * Blinks the current-time view, using blinkVisible as the blink phase.
 */
final class PlayerBlinkRunnable implements Runnable {
    final Audio74335 activity;

    PlayerBlinkRunnable(final Audio74335 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(this.activity.currentTimeView != null) {
            if(this.activity.blinkVisible) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the view keeps its layout space
                // while hidden.
                this.activity.currentTimeView.setVisibility(0);
            } else {
                this.activity.currentTimeView.setVisibility(4);
            }

            // Toggle so the next run flips the visibility
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
