/*
 * Callback pair for a stream status lookup: one method takes the parsed result, and the other
 * takes a failure.
 */
package com.ixvoro.arro04;

/** Receives a live stream's status from MetadataTask. */
interface PlaybackListener {

    void onResult(PlaybackResult result);

    /** The status page of url could not be used; code is one of MetadataTask's ERROR_ codes. */
    void onError(String url, int code);
}
