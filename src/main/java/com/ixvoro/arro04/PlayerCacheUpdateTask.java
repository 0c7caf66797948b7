/*
 * Runs one background pass that brings the cache service's per-URL records in line with the
 * screen's playlist and audio service, then refreshes the list on the UI thread if the pass
 * changed anything. doInBackground reads activity.playlist, cacheService and audioService
 * directly. For each item it clears stale finished flags, starts queued downloads, demotes
 * leftover PLAYING or STREAMING states to STOPPED and writes the active item's live state. Its
 * boolean result is what onPostExecute reads to decide on notifyDataSetChanged.
 */
package com.ixvoro.arro04;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Syncs the cache service's per-item state with the playlist and the player
final class PlayerCacheUpdateTask extends AsyncTask {
    /**
     * The caller sets this before execute. doInBackground reads it without a null check.
     */
    Audio74335 activity;

    /**
     * Returns false without touching anything when the playlist or the cache service is null.
     */
    @Override
    protected final Object doInBackground(final Object[] params) {
        // Passed to onPostExecute, which refreshes the list only when this is true.
        boolean somethingChanged = false;
        final int itemCount;
        if(this.activity.playlist != null && this.activity.cacheService != null) {
            // The settings are read once, so every item in one pass sees the same values.
            final boolean cachingEnabled = PlaybackFlags.isCachingEnabled();
            final boolean autoDownload = PlaybackFlags.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
                // When the service plays another playlist, activeItem is an empty item and no row
                // counts as active.
                boolean playlistsMatch = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                AudioItem activeItem = playlistsMatch ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                // The size is read once, so items added during the pass are not visited. An index
                // that has since vanished makes getItem return null, which the check below skips.
                itemCount = this.activity.playlist.size();

                // isCancelled is checked before each item, so a cancelled pass stops early.
                for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                    final AudioItem item = this.activity.playlist.getItem(i);
                    if(item != null) {
                        final String url = item.getUri();
                        final boolean isActiveItem = item.isSameTrack(activeItem);
                        // An item with no cache record skips the flag and status fixes but can
                        // still get the active-state write below.
                        if(this.activity.cacheService.contains(url)) {
                            final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                            final boolean cached = cacheItem.isFinished();
                            // Clears the downloaded flag unless caching is on and the file is still
                            // cached.
                            if(cached && !(cachingEnabled && this.activity.isCached(url))) {
                                // Example: caching is on and a finished download's file was
                                // deleted, so cached is true and isCached is false, and the flag
                                // is cleared.
                                this.activity.cacheService.setFinished(url, false);
                                somethingChanged = true;
                            }

                            final CacheState state = cacheItem.getStatus();
                            // A queued item downloads automatically only if it is downloadable and
                            // its source is not local.
                            if(autoDownload && state == CacheState.QUEUED) {
                                if(item.isCacheable() && !item.getTrackType().isLocal()) {
                                    // Starting a download does not set somethingChanged, so it
                                    // does not by itself refresh the list.
                                    this.activity.cacheService.download(item.getUri(), false, false);
                                }
                            } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistsMatch || !isActiveItem)) {
                                // A row still PLAYING or STREAMING that is not the active item, or
                                // any such row while the service plays another playlist, is set to
                                // STOPPED so only the active row shows a live state.
                                this.activity.cacheService.setStatus(url, CacheState.STOPPED);
                                somethingChanged = true;
                            }
                        }

                        // The active item then takes its live state: STREAMING or PLAYING while
                        // playing, PAUSED when paused, and unchanged otherwise.
                        if(playlistsMatch && isActiveItem) {
                            // These writes happen on every pass even when the state is already
                            // set, so while the active item plays or is paused, each pass
                            // refreshes the list.
                            if(this.activity.audioService.isPlaying()) {
                                if(this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(url, CacheState.STREAMING);
                                    somethingChanged = true;
                                } else {
                                    this.activity.cacheService.setStatus(url, CacheState.PLAYING);
                                    somethingChanged = true;
                                }
                            } else if(this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(url, CacheState.PAUSED);
                                somethingChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the downloaded flags are reconciled, and states are left
                // as they are.
                itemCount = this.activity.playlist.size();

                for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                    final AudioItem item = this.activity.playlist.getItem(i);
                    if(item != null) {
                        final String url = item.getUri();
                        if(this.activity.cacheService.contains(url)) {
                            final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                            final boolean cached = cacheItem.isFinished();
                            if(cached && !(cachingEnabled && this.activity.isCached(url))) {
                                this.activity.cacheService.setFinished(url, false);
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
        }

        // Boxed because the raw AsyncTask returns Object.
        return new Boolean(somethingChanged);
    }

    /**
     * Empty: AsyncTask calls this instead of onPostExecute after a cancel, so cancelling only ends
     * the loop.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
        // The unboxing cast holds because doInBackground always returns a Boolean.
        final boolean somethingChanged = (Boolean) result;
        // A cancelled task never refreshes the list, even if items changed.
        if(!this.isCancelled() && somethingChanged) {
            // Cast to BaseAdapter because ListAdapter has no notifyDataSetChanged; a screen
            // without an adapter is skipped.
            final BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
            if(listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
