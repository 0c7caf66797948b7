/*
 * Static checks read by the cache sync code; two always return true, and one depends on the
 * external storage state.
 */
package com.ixvoro.arro04;

/** Fixed switches of the audio cache; no preference backs them. */
final class PlaybackFlags {

    private PlaybackFlags() {
    }

    /** A finished download stays marked as cached while its file exists. */
    static boolean isCachingEnabled() {
        return true;
    }

    /** Queued cache entries are downloaded by the sync tasks. */
    static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * Downloads and deletions in the audio cache are allowed while external storage, which holds
     * the cache directory, is mounted.
     */
    static boolean isAvailable() {
        // MEDIA_MOUNTED_READ_ONLY and every other state count as unavailable.
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }
}
