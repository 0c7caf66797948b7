/*
 * Callback for loaded tags; FileInfoCallback treats null as no tags.
 */
package com.ixvoro.arro04;

/** Receives the tags read from a track file. */
interface MetadataListener {

    void onMetadataLoaded(TrackMetadata metadata);
}
