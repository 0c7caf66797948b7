/*
 * Receives the ringtone service's success and error broadcasts while registered between the
 * activity's onStart and onStop; onReceive recognises both actions and takes no action for either.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74343$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio74343 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity The activity that this receiver
	 * has been registered with.
	 */
	public Audio74343$SetRingtoneReceiver(Audio74343 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET".equals(action)) {
			;
		} else if ("com.ixvoro.arro04.SetRingtoneService.ERROR".equals(action)) {
			;
		}
	}

}
