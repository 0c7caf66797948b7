/*
 * Broadcast receiver holding an Audio74341 in its activity field; onReceive returns without
 * reading the intent.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74341$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio74341 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
