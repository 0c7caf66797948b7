/*
 * Renaming a constant changes the strings that STATUS_CHANGE broadcasts carry.
 */
package com.ixvoro.arro04;

/**
 * Status of a cache entry. The download states are set by AudioCacheService and its receivers,
 * the playback states by the screens' cache sync tasks. STATUS_CHANGE broadcasts carry name().
 */
enum CacheState {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
}
