/*
 * Copies the player position into the seek bar and time label, and reposts audio.progressTicker
 * one second later while playback continues, so the loop ends once playing stops.
 */
package com.ixvoro.arro04;

/**
 * Updates the progress during playback, repeating every second while playing.
 */
final class ProgressUpdateTaskA implements Runnable {
	final Audio74341 audio;

	ProgressUpdateTaskA(Audio74341 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		if (audio.audioService != null) {
			// Without a seek bar nothing is updated or reposted, so the loop ends.
			if (audio.seekBar != null) {
				int currentPosition = audio.audioService.getCurrentPosition();
				// A position of -1 still goes to the seek bar, but the label shows 0:00.
				if (currentPosition != -1) {
					audio.seekBar.setProgress(currentPosition);
					audio.setCurrentTime(Audio74341.formatTime(currentPosition));
				} else {
					audio.seekBar.setProgress(currentPosition);
					audio.setCurrentTime("0:00");
				}
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressTicker, 1000L);
				}
			}
		}
	}
}
