package com.ixvoro.arro04;

/**
 * Resolves one item's stream. Success shows its info, and an unreachable or malformed page
 * records the URL.
 */
final class PlayerTrackErrorListener implements PlaybackListener {
    final Audio74335 activity;
    final AudioItem item;

    PlayerTrackErrorListener(final Audio74335 activity, final AudioItem item) {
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
