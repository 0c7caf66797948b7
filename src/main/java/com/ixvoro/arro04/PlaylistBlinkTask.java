package com.ixvoro.arro04;

import android.view.View;

final class PlaylistBlinkTask implements Runnable {

	final Audio74343 activity;
	
	PlaylistBlinkTask(Audio74343 activity) {
		this.activity = activity;
	}
	
	/**
	 * Each run shows or hides the time label from blinkVisible and then flips it, so runs
	 * alternate.
	 */
	public final void run() {
		if (activity.currentTimeView != null) {
			if (activity.blinkVisible) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
