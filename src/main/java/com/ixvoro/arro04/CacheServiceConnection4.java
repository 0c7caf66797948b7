/*
 * Binds Audio74336 to AudioCacheService and writes cacheService and cacheBound into the activity.
 * Loading starts on connect, and disconnecting drops the activity's playlistLoader.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio74336 to the cache service and loads its cache file as soon as it is bound.
 */
final class CacheServiceConnection4 implements ServiceConnection {
    final Audio74336 activity;

    CacheServiceConnection4(final Audio74336 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        // The cast works only with a ServiceBinder from a service in this process.
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.activity.cacheBound = true;
        // The file name carries the activity class name, so each activity keeps its own cache
        // file.
        this.activity.cacheService.queueLoad("Audio74336_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        this.activity.cacheBound = false;
        // cacheService keeps its reference; only the flag and the loader are cleared.
        this.activity.playlistLoader = null;
    }
}
