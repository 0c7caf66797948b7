/*
 * Receives the ringtone service's success and error broadcasts while the activity is started, and
 * acts on neither of them.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcast messages from set ringtone service.
 */
public class Audio74335$SetRingtoneReceiver extends BroadcastReceiver {

	/**
	 * RINGTONE_SET and ERROR arrive only between onStart and onStop, and neither one changes the
	 * activity's state here.
	 */
	final Audio74335 activity;

    /**
     * Each onStart builds a new receiver after onStop has unregistered and dropped the previous
     * one.
     */
    public Audio74335$SetRingtoneReceiver(Audio74335 activity) {
		super();
		this.activity = activity;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action matches neither string and is ignored in the same way.
        if ("com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do
        } else if ("com.ixvoro.arro04.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do
        }
    }

}
