/*
 * Each run shows or hides the activity's current-time label according to blinkVisible and then
 * flips the flag, so successive runs alternate; a null label makes the run do nothing.
 */
package com.ixvoro.arro04;

import android.view.View;

final class ActivityBlinkTask implements Runnable {

	final Audio74342 activity;
	
	ActivityBlinkTask(Audio74342 activity) {
		this.activity = activity;
	}
	
	public final void run() {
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
