/*
 * Clears the activity's showingTrackInfo flag when the attached dialog is cancelled, such as with
 * the back key.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

final class ActivityCancelListener implements DialogInterface.OnCancelListener {
	
	final Audio74342 activity;
	
	ActivityCancelListener(Audio74342 activity) {
		this.activity = activity;
	}
	
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
