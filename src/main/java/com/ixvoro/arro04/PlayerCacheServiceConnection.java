/*
 * Binds the activity to the cache service. On connection it stores the service, marks it bound and
 * queues a load of "Audio74335_cache.dat". On disconnection it clears the bound flag and the
 * playlist loader.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerCacheServiceConnection implements ServiceConnection {
    final Audio74335 activity;

    PlayerCacheServiceConnection(final Audio74335 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        // Casting to ServiceBinder throws ClassCastException for any other binder type, and the
        // result is then cast again to AudioCacheService.
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.activity.cacheBound = true;
        this.activity.cacheService.queueLoad("Audio74335_cache.dat");
        Audio74335.isAutoResume();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        this.activity.cacheBound = false;
        // The flag is already false when the loader field is cleared.
        this.activity.playlistLoader = null;
        Audio74335.isAutoResume();
    }
}
