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
        // Only codes -1 and -3 record the URL in lastFailedUrl, so it is not fetched again.
        switch (code) {
            case -1: // fall through
            case -3:
                activity.lastFailedUrl = url;
                break;
            default:
                break;
        }
    }
}
