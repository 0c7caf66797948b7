/*
 * Copies the playback position into the seek bar and the current-time text, then reposts itself
 * through positionUpdater every 1000 ms while the service reports it is playing.
 */
package com.ixvoro.arro04;

final class PlaylistProgressTask implements Runnable {

	final Audio74343 activity;

	PlaylistProgressTask(Audio74343 activity) {
		this.activity = activity;
	}
	
	public final void run() {
		if (activity.audioService == null) {
			return;
		}
		if (activity.seekBar != null) {
			int time = activity.audioService.getCurrentPosition();
			// A position of -1 is still passed to the bar, but the text shows 0:00.
			if (time != -1) {
				activity.seekBar.setProgress(time);
				activity.setCurrentTimeText(Audio74343.formatTime(time));
			} else {
				activity.seekBar.setProgress(time);
				activity.setCurrentTimeText("0:00");
			}
			if (activity.audioService.isPlaying()) {
				// Once playback stops, the loop ends until something posts positionUpdater again.
				activity.seekBar.postDelayed(activity.positionUpdater, 1000);
			}
		} else {
			Audio74343.isDebugLogging();
		}
	}
}
