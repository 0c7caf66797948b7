/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.ixvoro.arro04;

import android.widget.Toast;

final class ActivityToastTask implements Runnable {
	
	final Audio74342 activity;
	
	ActivityToastTask(Audio74342 activity) {
		this.activity = activity;
	}
	
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
