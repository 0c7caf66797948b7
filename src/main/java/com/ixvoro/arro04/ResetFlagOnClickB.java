package com.ixvoro.arro04;

import android.content.DialogInterface;

/**
 * Resets the showingTrackInfo flag when a dialog button is clicked.
 */
final class ResetFlagOnClickB implements DialogInterface.OnClickListener {
	final Audio74341 audio;

	ResetFlagOnClickB(Audio74341 audio) {
		this.audio = audio;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button resets the flag, whatever the value of which.
		audio.showingTrackInfo = false;
	}
}
