/*
 * Receives the outcome of one status request made for a single AudioItem. A result hands that item
 * and the PlaybackResult to the activity's showTrackInfo. An error only changes lastFailedUrl.
 */
package com.ixvoro.arro04;

final class PlaylistItemCallback implements PlaybackListener {

    final Audio74343 activity;
    final AudioItem item;

    PlaylistItemCallback(Audio74343 audio74343, AudioItem item) {
        activity = audio74343;
        this.item = item;
    }

    /**
     * Shows the stream's status for the item this callback was created for.
     */
    public final void onResult(PlaybackResult result) {
        // The item comes from construction, not from the result, so each request needs its own
        // callback instance.
        activity.showTrackInfo(item, result);
    }

    public final void onError(String url, int code) {
        // An unreachable or malformed status page is remembered in lastFailedUrl, so it is not fetched
        // again; a timeout may work on a later try.
        switch (code) {
        case MetadataTask.ERROR_UNREACHABLE: // fall through
        case MetadataTask.ERROR_MALFORMED:
            activity.lastFailedUrl = url;
            break;
        default:
            break;
        }
    }
}
