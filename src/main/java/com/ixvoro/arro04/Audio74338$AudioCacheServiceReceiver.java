/*
 * Receives broadcasts for the Audio74338 screen and does nothing with any intent it gets.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74338$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio74338 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
