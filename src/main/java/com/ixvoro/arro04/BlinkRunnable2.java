/*
 * Performs one blink step on the current-time view. It applies the state held in blinkVisible,
 * then flips the flag for the next call, and does nothing while the view is null. It never reposts
 * itself.
 */
package com.ixvoro.arro04;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
    final Audio65546 activity;

    BlinkRunnable2(Audio65546 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
