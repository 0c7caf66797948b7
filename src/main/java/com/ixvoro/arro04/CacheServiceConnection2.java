/*
 * Tracks the binding between Audio65546 and the audio cache service. On connect it stores the
 * service and sets cacheBound before queueing a load of the activity's cache file, so the field is
 * already usable. On disconnect it clears cacheBound and drops the playlist loader.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Audio65546 activity;

    CacheServiceConnection2(Audio65546 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheBound = true;
        activity.audioCacheService.queueLoad("Audio65546_cache.dat");

        Audio65546.isAutoResume();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // cacheBound goes false first, then the loader field is cleared.
        activity.cacheBound = false;
        activity.playlistLoader = null;
        Audio65546.isAutoResume();
    }
}
