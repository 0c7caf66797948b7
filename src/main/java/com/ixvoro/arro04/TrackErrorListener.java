package com.ixvoro.arro04;

/**
 * Resolves one item's stream. Success shows its info, and an unreachable or malformed page
 * records the URL.
 */
final class TrackErrorListener implements PlaybackListener {
    final Audio74333 activity;
    final AudioItem item;

    TrackErrorListener(final Audio74333 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final PlaybackResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
            case MetadataTask.ERROR_MALFORMED:
            case MetadataTask.ERROR_UNREACHABLE:
                // Only these two store the URL in lastFailedUrl. Every other code is ignored.
                activity.lastFailedUrl = url;
                break;
            default:
                break;
        }
    }
}
