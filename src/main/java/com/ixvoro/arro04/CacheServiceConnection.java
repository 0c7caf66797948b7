/*
 * Connects the player to the audio cache service. On connect it stores the service, sets
 * cacheBound and queues a load of the player's cache file; on disconnect it clears cacheBound and
 * the playlist loader.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

    final Audio65545 audioPlayer;


    CacheServiceConnection(Audio65545 audioPlayer) {
        this.audioPlayer = audioPlayer;
    }


    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder holding an AudioCacheService, or these casts throw
        // ClassCastException.
        this.audioPlayer.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.audioPlayer.cacheBound = true;
        this.audioPlayer.audioCacheService.queueLoad("Audio65545_cache.dat");

        Audio65545.isAutoResume();
    }


    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // cacheBound drops first, then the loader field is cleared.
        this.audioPlayer.cacheBound = false;
        this.audioPlayer.playlistLoader = null;
        Audio65545.isAutoResume();
    }
}
