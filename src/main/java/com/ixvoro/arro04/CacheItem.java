/*
 * Mutable cache record with defaults: status NONE, path empty, progress 0 and finished false until
 * the map updates them.
 */
package com.ixvoro.arro04;

/**
 * One entry of the cache map. AudioCacheMap reads and writes the fields directly.
 */
final class CacheItem {
    String uri;
    /** The file the download is written to; "" until one is generated. */
    String path = "";
    CacheState status = CacheState.NONE;
    /** The saved playback position in milliseconds. */
    int progress;
    /** Set when the download has completed, cleared when its file is deleted. */
    boolean finished;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /** The item answered for a URI the cache does not hold. */
    static CacheItem empty() {
        // Each call builds a fresh object, so changing it affects neither the map nor other
        // callers.
        return new CacheItem("");
    }

    boolean isFinished() {
        return finished;
    }

    CacheState getStatus() {
        return status;
    }
}
