/*
 * Each run flips the player's current-time view between VISIBLE and INVISIBLE, so repeated runs
 * make it blink.
 */
package com.ixvoro.arro04;

import android.view.View;

final class BlinkRunnable implements Runnable {

    final Audio65545 audioPlayer;


    BlinkRunnable(Audio65545 audioPlayer) {
        this.audioPlayer = audioPlayer;
    }


    @Override
    public final void run() {
        if (audioPlayer.timeCurrentView != null) {
            if (audioPlayer.blinkVisible) {
                audioPlayer.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audioPlayer.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // The flag is read before it flips: true shows the view now and hides it on the next
            // run.
            audioPlayer.blinkVisible = !audioPlayer.blinkVisible;
        }
    }
}
