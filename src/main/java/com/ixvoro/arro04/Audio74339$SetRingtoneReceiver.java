/*
 * Receives ringtone-setting broadcasts for Audio74339. onReceive reads the action and compares it
 * with RINGTONE_SET and ERROR, but changes no state in either case.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the activity in onStart for RINGTONE_SET and ERROR broadcasts, and unregistered in
 * onStop.
 */
public class Audio74339$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio74339 activity;

    public Audio74339$SetRingtoneReceiver(Audio74339 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!"com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.ixvoro.arro04.SetRingtoneService.ERROR".equals(action);
        }

    }
}
