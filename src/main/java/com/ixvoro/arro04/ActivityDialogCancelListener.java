/*
 * On cancel, stops any pending track-info task with interruption allowed, forgets its item and
 * removes dialog 3; with no task pending it does nothing.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

final class ActivityDialogCancelListener implements DialogInterface.OnCancelListener {
	
	final Audio74342 activity;
	
	ActivityDialogCancelListener(Audio74342 activity) {
		this.activity = activity;
	}
	
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			activity.removeDialog(3);
		}
	}
}
