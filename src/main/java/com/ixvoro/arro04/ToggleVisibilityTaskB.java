/*
 * Runnable that switches an Audio74339 screen's current-time label on each run, using the screen's
 * pendingPlay flag as the phase of the blink.
 */
package com.ixvoro.arro04;

import android.view.View;

/**
 * Toggles the current time visibility (flashing effect).
 */
final class ToggleVisibilityTaskB implements Runnable {
	final Audio74339 audio;

	ToggleVisibilityTaskB(Audio74339 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		// While the view is absent, nothing happens and pendingPlay keeps its value.
		if (audio.currentTimeView != null) {
			// pendingPlay flips on each run, so successive runs alternate visible and invisible,
			// giving the flashing effect.
			if (audio.pendingPlay) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			audio.pendingPlay = !audio.pendingPlay;
		}
	}
}
