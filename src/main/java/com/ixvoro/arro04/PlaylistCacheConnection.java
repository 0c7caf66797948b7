/*
 * Tracks the playlist screen's binding to the audio cache service. On connect it takes the service
 * from the binder, sets cacheBound and queues loading of that screen's own cache file; on
 * disconnect it also drops playlistTask.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistCacheConnection implements ServiceConnection {
	
	final Audio74343 activity;
	
	PlaylistCacheConnection(Audio74343 activity) {
		this.activity = activity;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        activity.cacheBound = true;
        activity.cacheService.queueLoad("Audio74343_cache.dat");
        Audio74343.isAutoResume();
    }

    public final void onServiceDisconnected(ComponentName name) {
    	// Clears cacheBound when the cache service disconnects.
    	activity.cacheBound = false;
    	activity.playlistTask = null;
    	Audio74343.isAutoResume();
    }
}
