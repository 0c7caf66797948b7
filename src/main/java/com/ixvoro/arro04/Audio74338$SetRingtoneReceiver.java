/*
 * Receives the RINGTONE_SET and ERROR broadcasts for ringtone requests that Audio74338 starts
 * through SetRingtoneService and takes no action on either; onStart registers it and onStop
 * unregisters it.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74338$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio74338 activity;

    public Audio74338$SetRingtoneReceiver(Audio74338 audio74338) {
        super();
        activity = audio74338;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do here...
        } else if ("com.ixvoro.arro04.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do here...
        }
    }
}
