/*
 * Routes the outcome of a stream metadata request to an Audio74338 screen. A successful
 * PlaybackResult goes, together with the item captured at construction, to the screen's static
 * showTrackInfo. A failure changes the screen only for the unreachable and malformed codes, which
 * store the URL there; any other code leaves the screen untouched.
 */
package com.ixvoro.arro04;

final class StreamInfoCallback implements PlaybackListener {

    final Audio74338 activity;
    final AudioItem item;

    StreamInfoCallback(Audio74338 audio74338, AudioItem item) {
        activity = audio74338;
        this.item = item;
    }

    /**
     * Shows the stream's metadata together with the item this callback was created for.
     */
    public final void onResult(PlaybackResult result) {
        Audio74338.showTrackInfo(activity, item, result);
    }

    public final void onError(String url, int code) {
        // Only an unreachable or malformed page records the URL in lastFailedUrl, so it is not
        // fetched again.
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
