/*
 * Bridges cache status changes to broadcasts through the receiver that owns the service.
 */
package com.ixvoro.arro04;

/**
 * The listener set on a map that arrives with the loader's LOADED broadcast: every status change
 * goes out as a STATUS_CHANGE broadcast of the receiver's service.
 */
final class LoaderCacheListener implements CacheListener {
    private final AudioCacheService$AudioCacheLoaderReceiver receiver;

    LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        // Runs on whichever thread changes the status, and passes the URI and the new status on
        // unchanged.
        receiver.service.broadcastStatusChange(uri, status);
    }
}
