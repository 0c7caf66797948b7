/*
 * Reconciles the cache service's entries with the activity's playlist and the current playback on
 * a background thread. For each playlist item held in the cache, it clears stale finished flags,
 * starts queued downloads when auto-download is on, and sets non-current PLAYING or STREAMING
 * entries to STOPPED. When the service is playing this same playlist, the current item gets
 * STREAMING, PLAYING or PAUSED. doInBackground reports whether anything changed, and onPostExecute
 * uses that result to refresh the list adapter. The activity field has no constructor and must be
 * assigned before execute.
 */
package com.ixvoro.arro04;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    Audio65545 activity;

    @Override
    protected Boolean doInBackground(Object... params) {
        boolean changed = false;
        // Whichever of the two fields is null, both exits return false, so a missing playlist or
        // cache service means no work and no refresh.
        if (activity.playlist == null || activity.audioCacheService == null) {
            if (activity.playlist == null || activity.audioCacheService != null) {
                return new Boolean(changed);
            }
            return new Boolean(false);
        }

        // Both settings are read once, so the whole pass uses one consistent pair even if they
        // change mid-loop.
        boolean cachingEnabled = PlaybackFlags.isCachingEnabled();
        boolean autoDownload = PlaybackFlags.isAutoDownloadEnabled();

        if (activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            boolean playlistsMatch = activity.playlist.matches(servicePlaylist);
            // When the service holds a different playlist, the empty item stands in. The later
            // status block is skipped anyway, because playlistsMatch is false.
            AudioItem currentItem = playlistsMatch ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();

            int count = activity.playlist.size();
            // Cancellation is checked before each item, so a cancelled task stops partway with
            // some entries already updated.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item == null) {
                    continue;
                }

                String filename = item.getUri();
                boolean isCurrent = item.isSameTrack(currentItem);

                if (activity.audioCacheService.contains(filename)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                    if (cacheItem.isFinished()) {
                        // A finished entry keeps its flag only when caching is enabled and the
                        // item is still cached.
                        boolean skipDueToUse = cachingEnabled
                                && activity.isCached(filename);
                        // With caching disabled, every finished entry is reset. With caching
                        // enabled, only the entries that isCached rejects are reset.
                        if (!skipDueToUse) {
                            activity.audioCacheService.setFinished(filename, false);
                            changed = true;
                        }
                    }

                    CacheState cacheState = cacheItem.getStatus();
                    // A queued entry is downloaded only if cacheable and not local. This does
                    // not set changed.
                    if (autoDownload && cacheState == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getTrackType().isLocal()) {
                            activity.audioCacheService.download(item.getUri(), false, false);
                        }
                    } else if ((cacheState == CacheState.PLAYING
                            || cacheState == CacheState.STREAMING)
                            && (!playlistsMatch || !isCurrent)) {
                        // For example, an entry still PLAYING after the service has moved on to
                        // another track is set to STOPPED here, which counts as a change.
                        activity.audioCacheService.setStatus(filename, CacheState.STOPPED);
                        changed = true;
                    }
                }

                // The current item's status is rewritten and changed is set on every pass while
                // playing or paused, so the adapter refreshes each run even when nothing differs.
                if (playlistsMatch && isCurrent) {
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.audioCacheService.setStatus(filename, CacheState.STREAMING);
                        } else {
                            activity.audioCacheService.setStatus(filename, CacheState.PLAYING);
                        }
                        changed = true;
                    } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(filename, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        } else {
            // Without a bound audio service, only the finished-flag reset runs; no downloads or
            // status changes happen.
            int count = activity.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item == null) {
                    continue;
                }

                String filename = item.getUri();
                if (activity.audioCacheService.contains(filename)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                    if (cacheItem.isFinished()) {
                        boolean skipDueToUse = cachingEnabled
                                && activity.isCached(filename);
                        if (!skipDueToUse) {
                            activity.audioCacheService.setFinished(filename, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Boolean changed) {
        // The list is redrawn only when the pass reported a change.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCancelled() {
    }
}
