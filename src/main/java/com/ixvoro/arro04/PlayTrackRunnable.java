package com.ixvoro.arro04;

/**
 * Opens dialog 2 with the resolved track info, then loads the item's cache entry.
 */
final class PlayTrackRunnable implements Runnable {
    final Audio74335 activity;
    final AudioItem item;
    final PlaybackResult result;

    PlayTrackRunnable(final Audio74335 activity, final AudioItem item, final PlaybackResult result) {
        super();
        this.activity = activity;
        this.item = item;
        this.result = result;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio74335.applyTrackInfo(this.activity, this.item, this.result);
        Audio74335.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // The cache entry is looked up by the item's URL, after the dialog is shown.
        Audio74335.loadCacheItem(this.activity, this.item.getUri());
    }
}
