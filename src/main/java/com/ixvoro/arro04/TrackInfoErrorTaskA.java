/*
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded, using the
 * activity as the Context.
 */
package com.ixvoro.arro04;

import android.widget.Toast;

/**
 * Shows the track info error toast.
 */
final class TrackInfoErrorTaskA implements Runnable {
	final Audio74339 audio;

	TrackInfoErrorTaskA(Audio74339 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
