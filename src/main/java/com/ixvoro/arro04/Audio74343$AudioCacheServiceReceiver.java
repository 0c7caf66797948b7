package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver with an activity field that is set from outside; onReceive does nothing.
 */
public class Audio74343$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio74343 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
