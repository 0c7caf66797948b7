/*
 * Tracks the activity's binding to the audio cache service. On connect it takes the service from
 * the binder, sets cacheBound and queues loading of the activity's own cache file; on disconnect
 * it also drops the loader reference.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ActivityCacheConnection implements ServiceConnection {
	
	final Audio74342 activity;
	
	ActivityCacheConnection(Audio74342 activity) {
		this.activity = activity;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        activity.cacheBound = true;
        activity.audioCacheService.queueLoad("Audio74342_cache.dat");
        Audio74342.isAutoResume();
    }

    public final void onServiceDisconnected(ComponentName name) {
    	// Clears cacheBound when the cache service disconnects.
    	activity.cacheBound = false;
    	activity.loader = null;
    	Audio74342.isAutoResume();
    }
}
