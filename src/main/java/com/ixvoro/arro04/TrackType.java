/*
 * Enum of track kinds with two predicates; FILE and PLAYLIST are neither live nor local.
 */
package com.ixvoro.arro04;

/**
 * Kind of a track, parsed by name from the R.array.Audio&lt;ID&gt;_track_types tokens: a file
 * bundled in the assets, a remote file that can be downloaded into the cache, a live stream, or a
 * remote playlist (.m3u or .pls) that the PlaylistManager expands into its entries.
 */
enum TrackType {
    ASSET,
    FILE,
    STREAM,
    PLAYLIST;

    /** A live stream: never downloaded, its info is fetched from the stream URL. */
    boolean isLiveStream() {
        // Only STREAM is live; PLAYLIST is not, even though it expands to remote entries.
        return this == STREAM;
    }

    /** Already on the device, so it is never downloaded. */
    boolean isLocal() {
        return this == ASSET;
    }
}
