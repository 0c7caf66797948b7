/*
 * Reconciles cache entries with the activity's playlist and playback state on a background thread
 * and reports whether anything changed. For each playlist item held by the cache service, it
 * clears stale finished flags and starts queued downloads when auto-download is on. It also marks
 * playing or streaming entries stopped unless they are the current track. The current track's
 * status is then set from the service. With no playback service only finished flags are checked,
 * and a true result makes onPostExecute refresh the list adapter.
 */
package com.ixvoro.arro04;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask3 extends AsyncTask {
	
	/**
	 * Must be assigned before the task runs, because doInBackground reads it without a null check.
	 */
	Audio74342 activity;
	
	protected final Object doInBackground(Object params[]) {
		boolean dirty = false;
		if (activity.playlist == null || activity.audioCacheService == null) {
			dirty = false;
		}
		else {
			final boolean cachingEnabled = PlaybackFlags.isCachingEnabled();
			final boolean autoDownload = PlaybackFlags.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				final boolean playlistsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
				// When the service plays another playlist, the current item is an empty
				// placeholder, and every use of currentSong below is also guarded by
				// playlistsMatch.
				final AudioItem current = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int playlistCount = activity.playlist.size();
				// isCancelled is checked on each item, so cancelling stops the scan partway.
				for (int i=0; i<playlistCount && !isCancelled(); i++) {
					AudioItem song = activity.playlist.getItem(i);
					if (song == null) {
						continue;
					}
					String cacheKey = song.getUri();
					boolean currentSong = song.isSameTrack(current);
					if (activity.audioCacheService.contains(cacheKey)) {
						final CacheItem item = activity.audioCacheService.getItem(cacheKey);
						// A finished flag is cleared unless caching is on and the cache
						// file for the key exists.
						if (item.isFinished() && !(cachingEnabled && activity.isCached(cacheKey))) {
							activity.audioCacheService.setFinished(cacheKey, false);
							dirty = true;
						}
						final CacheState cacheState = item.getStatus();
						// With auto-download on, a QUEUED entry goes to the download branch. In
						// every other case a playing or streaming entry that is not the current
						// track is set to STOPPED.
						if (!autoDownload || cacheState != CacheState.QUEUED) {
							if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && !(playlistsMatch && currentSong)) {
								activity.audioCacheService.setStatus(cacheKey, CacheState.STOPPED);
								dirty = true;
							}
						} else if (!song.isCacheable() || song.getTrackType().isLocal()) {
						} else {
							activity.audioCacheService.download(song.getUri(), false, false);
						}
					}
					// Runs whether or not the cache holds the key. The current track becomes
					// STREAMING, PLAYING or PAUSED from the service state, and any other player
					// state leaves it unchanged.
					if (playlistsMatch && currentSong) {							
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setStatus(cacheKey, CacheState.STREAMING);
								dirty = true;
							} else {
								activity.audioCacheService.setStatus(cacheKey, CacheState.PLAYING);
								dirty = true;
							}
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(cacheKey, CacheState.PAUSED);
							dirty = true;
						}
					}
				}
			} else {
				// Without a playback service, only finished flags are reconciled, under the same
				// caching exception.
				final int playlistCount = activity.playlist.size();
				for (int i=0; i<playlistCount && !isCancelled(); i++) {
					AudioItem song = activity.playlist.getItem(i);
					if (song == null) {
						continue;
					}
					String cacheKey = song.getUri();					
					if (activity.audioCacheService.contains(cacheKey)) {
						final CacheItem item = activity.audioCacheService.getItem(cacheKey);
						if (!item.isFinished()) {
							continue;
						}
						if (cachingEnabled && activity.isCached(cacheKey)) {
							continue;
						}
						activity.audioCacheService.setFinished(cacheKey, false);
						dirty = true;
					}
				}
			}
		}
		return new Boolean(dirty);
	}

    protected final void onCancelled() {
        // do nothing
    }

    /**
     * The adapter is refreshed only when the task was not cancelled and the scan reported a
     * change.
     */
    protected final void onPostExecute(Object result) {
    	Boolean dirty = (Boolean)result;
        if (isCancelled()) {
        	return; 
        }
        if (dirty.booleanValue()) {
           BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
           if (adapter != null) {
         	  adapter.notifyDataSetChanged();
           }
        }
    }
}
