/*
 * Posted with a PlaybackResult. run hands the item and result to postTrackInfo, then resets the
 * scroll, sets the showing flag and opens dialog 2.
 */
package com.ixvoro.arro04;

/**
 * Applies a live stream's status to the track info of Audio74336 and shows the track info dialog
 * in place of the progress dialog.
 */
final class TrackInfoPoster implements Runnable {
    final Audio74336 activity;
    final AudioItem item;
    final PlaybackResult result;

    TrackInfoPoster(final Audio74336 activity, final AudioItem item, final PlaybackResult result) {
        super();
        this.activity = activity;
        this.item = item;
        this.result = result;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.postTrackInfo(this.item, this.result);
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
