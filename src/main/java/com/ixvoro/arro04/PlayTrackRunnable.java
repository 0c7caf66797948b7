package com.ixvoro.arro04;

/**
 * Opens dialog 2 with the resolved track info, then checks the item's URI with differsFromFailedUrl.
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
        this.activity.setTrackInfo(this.item, this.result);
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // The check runs after the dialog is shown; its result is not used.
        this.activity.differsFromFailedUrl(this.item.getUri());
    }
}
