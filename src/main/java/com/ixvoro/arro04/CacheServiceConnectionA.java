package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the AudioCacheService.
 */
final class CacheServiceConnectionA implements ServiceConnection {
	final Audio74341 audio;

	CacheServiceConnectionA(Audio74341 audio) {
		this.audio = audio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The binder is cast without a check, so it must be a ServiceBinder.
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheBound = true;

		// Request cache to load from disk
		audio.cacheService.queueLoad("Audio74341_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		audio.cacheBound = false;
		// The playlist loader is dropped when the cache service disconnects; cacheService itself
		// is not cleared.
		audio.clearPendingLoad();
	}
}
