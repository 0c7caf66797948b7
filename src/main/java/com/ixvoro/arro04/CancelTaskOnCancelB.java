/*
 * When the loading dialog is cancelled, stops the load task with interruption, drops the pending
 * item and the task reference, and removes dialog 3.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

/**
 * Cancels the loadTask when the loading dialog is cancelled.
 */
final class CancelTaskOnCancelB implements DialogInterface.OnCancelListener {
	final Audio74341 audio;

	CancelTaskOnCancelB(Audio74341 audio) {
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// With no load task, a cancel does nothing, not even removing dialog 3.
		if (audio.loadTask != null) {
			audio.loadTask.cancel(true);
			audio.clearPendingItem();
			audio.clearLoadTask();
			audio.removeDialog(3);
		}
	}
}
