/*
 * Clears the activity's showingTrackInfo flag when any button of the attached dialog is clicked,
 * whichever one it is.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

final class ActivityClickListener implements DialogInterface.OnClickListener {
	
	final Audio74342 activity;
	
	ActivityClickListener(Audio74342 activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
