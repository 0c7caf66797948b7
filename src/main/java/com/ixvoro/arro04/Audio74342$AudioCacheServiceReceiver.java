/*
 * Receives broadcasts for an Audio74342 screen and takes no action on any of them; it keeps a
 * reference to that screen in a field.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74342$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio74342 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
