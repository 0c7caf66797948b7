package com.ixvoro.arro04;

import android.content.DialogInterface;

/**
 * Resets the showingTrackInfo flag when the dialog is cancelled.
 */
final class ResetFlagOnCancelB implements DialogInterface.OnCancelListener {
	final Audio74341 audio;

	ResetFlagOnCancelB(Audio74341 audio) {
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Covers dismissal by cancel; ResetFlagOnClickB covers button clicks.
		audio.showingTrackInfo = false;
	}
}
