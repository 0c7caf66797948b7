package com.ixvoro.arro04;

import android.content.DialogInterface;

/**
 * Resets the showingTrackInfo flag when the dialog is cancelled.
 */
final class ResetFlagOnCancelA implements DialogInterface.OnCancelListener {
	final Audio74339 audio;

	ResetFlagOnCancelA(Audio74339 audio) {
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Covers dismissal by cancel; ResetFlagOnClickA covers button clicks.
		audio.showingTrackInfo = false;
	}
}
