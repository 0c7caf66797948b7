/*
 * Binds Audio74338 to AudioCacheService. On connect it stores the service, sets cacheBound and
 * queues loading of the activity's own cache file. On disconnect it clears the flag and the
 * pending load through the activity.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection {

    final Audio74338 activity;

    CacheConnection(Audio74338 audio74338) {
        activity = audio74338;
    }

    /**
     * Marks the cache service bound and queues loading of this activity's cache file.
     */
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheBound = true;
        // The name is fixed for this activity, so its cache file is kept apart from the other
        // screens'.
        activity.cacheService.queueLoad("Audio74338_cache.dat");
        Audio74338.isAutoResume();
    }

    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        Audio74338.clearPendingLoad(activity);
        Audio74338.isAutoResume();
    }
}
