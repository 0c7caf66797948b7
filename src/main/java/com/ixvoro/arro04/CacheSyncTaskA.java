/*
 * Runs in the background to bring each playlist entry's cache record in line with the player and
 * the on-disk cache, then refreshes the list adapter on the UI thread only when a record changed.
 * The audio field must be set before the task runs, since doInBackground reads it without a null
 * check.
 */
package com.ixvoro.arro04;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Synchronizes the cache states with the playlist and the player.
 */
final class CacheSyncTaskA extends AsyncTask<Void, Void, Boolean> {
	Audio74339 audio;

	@Override
	protected Boolean doInBackground(Void... params) {
		// With no playlist or no cache service the task returns false, so onPostExecute skips the
		// refresh.
		if (audio.playlist == null || audio.cacheService == null) {
			return false;
		}

		// The flags are read once, so every item in this pass sees the same settings.
		boolean cachingEnabled = PlaybackFlags.isCachingEnabled();
		boolean autoDownload = PlaybackFlags.isAutoDownloadEnabled();
		boolean changed = false;

		if (audio.audioService != null) {
			// When the player holds another playlist, currentTrack is AudioItem.empty() and every
			// isCurrent check is made against that empty item.
			boolean inPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
			AudioItem currentTrack = inPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

			int count = audio.playlist.size();
			// A cancel stops the loop early; changes already made stay in the cache service.
			for (int i = 0; i < count && !isCancelled(); i++) {
				AudioItem item = audio.playlist.getItem(i);
				if (item != null) {
					String url = item.getUri();
					boolean isCurrent = item.isSameTrack(currentTrack);

					if (audio.cacheService.contains(url)) {
						CacheItem cacheItem = audio.cacheService.getItem(url);
						// A finished flag is kept only when caching is on and the track is cached,
						// so turning caching off marks every finished record unfinished again.
						if (cacheItem.isFinished()
								&& !(cachingEnabled && audio.isTrackCached(url))) {
							audio.cacheService.setFinished(url, false);
							changed = true;
						}
						CacheState state = cacheItem.getStatus();
						// A queued item starts a download only if it is cacheable and not local,
						// and this does not set changed.
						if (autoDownload && state == CacheState.QUEUED) {
							if (item.isCacheable() && !item.getTrackType().isLocal()) {
								audio.cacheService.download(item.getUri(), false, false);
							}
						} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
								&& (!inPlaylist || !isCurrent)) {
							// A record left as playing or streaming that is not the player's
							// current item is stopped.
							audio.cacheService.setStatus(url, CacheState.STOPPED);
							changed = true;
						}
					}

					// This runs whether or not the cache service contains the URL; a current item
					// that is neither playing nor paused keeps its status.
					if (inPlaylist && isCurrent) {
						if (audio.audioService.isPlaying()) {
							if (audio.audioService.isStreaming()) {
								audio.cacheService.setStatus(url, CacheState.STREAMING);
								changed = true;
							} else {
								audio.cacheService.setStatus(url, CacheState.PLAYING);
								changed = true;
							}
						} else if (audio.audioService.isPaused()) {
							audio.cacheService.setStatus(url, CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
		} else {
			// Without a player service only stale finished flags are cleared, and playing states
			// are left alone.
			int count = audio.playlist.size();
			for (int i = 0; i < count && !isCancelled(); i++) {
				AudioItem item = audio.playlist.getItem(i);
				if (item != null) {
					String url = item.getUri();
					if (audio.cacheService.contains(url) && audio.cacheService.getItem(url).isFinished()
							&& !(cachingEnabled && audio.isTrackCached(url))) {
						audio.cacheService.setFinished(url, false);
						changed = true;
					}
				}
			}
		}

		return changed;
	}

	@Override
	protected void onPostExecute(Boolean changed) {
		// A null adapter is skipped, and an unchanged run causes no refresh.
		if (!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCancelled() {
	}
}
