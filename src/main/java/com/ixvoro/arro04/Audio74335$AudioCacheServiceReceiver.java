/*
 * Declares a broadcast receiver tied to the playlist screen whose onReceive does nothing with any
 * intent it gets.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for broadcasts from cache service.
 */
public class Audio74335$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Audio74335.onStart registers only the service, ringtone and playlist receivers, not this
     * one.
     */
    Audio74335 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts need no handling here
    }

}
