/*
 * Handles seek bar drags: while a player service exists, the time label follows the thumb, and the
 * player seeks only if isPlayingPlaylist holds.
 */
package com.ixvoro.arro04;

import android.widget.SeekBar;

/**
 * Handles user-initiated seek operations.
 */
final class SeekBarListenerA implements SeekBar.OnSeekBarChangeListener {
	final Audio74341 audio;

	SeekBarListenerA(Audio74341 audio) {
		this.audio = audio;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic setProgress calls, such as ProgressUpdateTaskA's, report fromUser false and
		// are ignored.
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			audio.setCurrentTime(Audio74341.formatTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
