/*
 * Copies the playback position into the seek bar and the current-time label, then reposts itself
 * through progressUpdater every 1000 ms while the service reports it is playing.
 */
package com.ixvoro.arro04;

final class ActivityProgressTask implements Runnable {

	final Audio74342 activity;

	ActivityProgressTask(Audio74342 activity) {
		this.activity = activity;
	}
	
	public final void run() {
		if (activity.audioService == null) {
			return;
		}
		if (activity.seekBar != null) {
			int time = activity.audioService.getCurrentPosition();
			// A position of -1 is still passed to the bar, but the label shows 0:00.
			if (time != -1) {
				activity.seekBar.setProgress(time);
				activity.setTimeCurrent(Audio74342.formatTime(time));
			} else {
				activity.seekBar.setProgress(time);
				activity.setTimeCurrent("0:00");
			}
			if (activity.audioService.isPlaying()) {
				// Once playback stops, the loop ends until something posts the updater again.
				activity.seekBar.postDelayed(activity.progressUpdater, 1000);
			}
		} else {
			Audio74342.isDebugLogging();
		}
	}
}
