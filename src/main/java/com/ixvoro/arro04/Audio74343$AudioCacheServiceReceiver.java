package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that reads the Audio74343 activity stored in its activity field.
 */
public class Audio74343$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio74343 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio74343 activity = this.activity;
	}

}
