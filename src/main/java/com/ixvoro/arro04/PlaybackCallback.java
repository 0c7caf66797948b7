package com.ixvoro.arro04;

/**
 * Listener that handles playback results and errors for a
 * specific track of Audio65546.
 */
final class PlaybackCallback implements PlaybackListener {
    final Audio65546 activity;
    final AudioItem item;

    PlaybackCallback(Audio65546 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(PlaybackResult result) {
        activity.loadTrackInfo(item, result);
    }

    @Override
    public void onError(String source, int errorCode) {
        // Only a malformed or unreachable page stores the source in lastFailedUrl. Every other
        // code is ignored, and onResult is unaffected.
        switch (errorCode) {
            case MetadataTask.ERROR_MALFORMED:
            case MetadataTask.ERROR_UNREACHABLE:
                activity.lastFailedUrl = source;
                break;
            default:
                break;
        }
    }
}
