/*
 * Declares per-URI cache bookkeeping: a final and a temporary path, a download status, a finished
 * flag and a saved playback progress, plus one listener slot. Callers address one entry by passing
 * the same URI string to every method.
 */
package com.ixvoro.arro04;

/**
 * The cache map's interface: for each track URI, the file it is cached in, its download status,
 * whether the download finished, and the saved playback position. AudioCacheMap holds the entries;
 * AudioCacheService forwards every call to its current map.
 */
interface PlaylistLoader {
    /**
     * The whole entry for the URI in one object, instead of the separate getters below.
     */
    CacheItem getItem(String uri);

    String getPath(String uri);

    String getTempPath(String uri);

    boolean contains(String uri);

    /** The directory new cache files are generated in. */
    String getCacheDirPath();

    /** Stores the saved playback position of the URI, in milliseconds. */
    void setProgress(String uri, int progress);

    /**
     * Sets both values in one call rather than setProgress followed by setStatus.
     */
    void setProgressAndStatus(String uri, int progress, CacheState status);

    void setStatus(String uri, CacheState status);

    void setPath(String uri, String path);

    /** True when the URI's download has finished. */
    boolean isCached(String uri);

    CacheState getStatus(String uri);

    /** A new file path in the cache directory for the URI's download. */
    String generatePath(String uri);

    void setFinished(String uri, boolean finished);

    /** The listener told of every status change; null removes it. */
    void setListener(CacheListener listener);
}
