/*
 * Adapts PlaybackListener to Audio74336: onResult forwards to showTrackInfo with the item fixed at
 * construction, and onError only writes the screen's lastFailedUrl field.
 */
package com.ixvoro.arro04;

/**
 * Receives one live stream's status for Audio74336's track info. Success shows the info, and
 * an unreachable or malformed page records the URL.
 */
final class PlaybackCallback2 implements PlaybackListener {
    final Audio74336 activity;
    /**
     * Captured at construction, so each result is paired with the item it was requested for.
     */
    final AudioItem item;

    PlaybackCallback2(final Audio74336 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final PlaybackResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
            case MetadataTask.ERROR_MALFORMED:
            case MetadataTask.ERROR_UNREACHABLE:
                // Only these two store the URL in lastFailedUrl. Every other code is ignored.
                this.activity.lastFailedUrl = url;
                break;
            default:
                break;
        }
    }
}
