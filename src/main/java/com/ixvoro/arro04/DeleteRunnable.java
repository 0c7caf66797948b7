/*
 * Main-thread completion of a cache delete that checks the file itself, updates the service's
 * cache map and broadcasts the outcome.
 */
package com.ixvoro.arro04;

import java.io.File;

/**
 * Completes AudioCacheService.deleteItem once DeleteTask has run: when the file is gone the entry
 * is reset to unfinished and READY (as deleteItem does for a file that was already missing) and
 * DELETED is broadcast; when it is still there an ERROR is broadcast.
 */
final class DeleteRunnable implements Runnable {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    DeleteRunnable(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    @Override
    public void run() {
        // Success is judged by the file being absent, not by the delete call's result, so a file
        // removed by other means also counts.
        if (new File(path).exists()) {
            service.broadcastErrorMessage(path, "The cached file could not be deleted.");
            return;
        }
        // Without a cache map, only the broadcast is sent.
        if (service.cache != null) {
            service.cache.setFinished(uri, false);
            service.cache.setStatus(uri, CacheState.READY);
        }
        service.broadcastDeleted(uri, path);
    }
}
