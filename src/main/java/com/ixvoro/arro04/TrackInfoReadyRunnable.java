/*
 * Holds an item and its PlaybackResult for Audio74338. run uses the screen's static helpers to
 * fill the fields and reset the scroll, then compares the item's URI with the stored failed URL.
 */
package com.ixvoro.arro04;

final class TrackInfoReadyRunnable implements Runnable {

    final Audio74338 activity;
    final AudioItem item;
    final PlaybackResult result;

    TrackInfoReadyRunnable(Audio74338 audio74338, AudioItem item, PlaybackResult result) {
        activity = audio74338;
        this.item = item;
        this.result = result;
    }

    /**
     * Closes dialog 3, then fills and shows the track info of a live stream from the result.
     */
    public final void run() {
        activity.removeDialog(3);
        Audio74338.setTrackInfo(activity, item, result);
        Audio74338.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // Runs last, after dialog 2 is shown; its return value is ignored.
        Audio74338.differsFromFailedUrl(activity, item.getUri());
    }
}
