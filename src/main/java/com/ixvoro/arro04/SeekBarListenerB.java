/*
 * Listens to Audio74339's seek bar, and only onProgressChanged acts. It uses the progress value
 * both as the seek target for audioService and, through formatTime, as the label text.
 */
package com.ixvoro.arro04;

import android.widget.SeekBar;

/**
 * Handles user-initiated seek operations.
 */
final class SeekBarListenerB implements SeekBar.OnSeekBarChangeListener {
	final Audio74339 audio;

	SeekBarListenerB(Audio74339 audio) {
		this.audio = audio;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags count. The time label always follows the drag, but seekTo is sent only
		// when isPlayingPlaylist is true.
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			// The touch callbacks are empty, so seeking happens on every progress step of a drag,
			// not only on release.
			audio.setCurrentTime(Audio74339.formatTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
