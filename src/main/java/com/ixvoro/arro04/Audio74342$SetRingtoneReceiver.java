/*
 * Receives the ringtone service's completion and error broadcasts for the owning screen. Its
 * onReceive compares the action with both names and changes nothing.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74342$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio74342 activity;
	
	public Audio74342$SetRingtoneReceiver(Audio74342 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.ixvoro.arro04.SetRingtoneService.ERROR".equals(action);
		}
	}

}
