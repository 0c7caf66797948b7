/*
 * Audio74338 counterpart of TrackInfoErrorPoster. It closes dialog 3 and clears the pending item
 * and info task through the screen's static helpers. It then blanks the tag fields and opens
 * dialog 2.
 */
package com.ixvoro.arro04;

final class TrackInfoFailedRunnable implements Runnable {

    final Audio74338 activity;
    final AudioItem item;

    TrackInfoFailedRunnable(Audio74338 audio74338, AudioItem item) {
        activity = audio74338;
        this.item = item;
    }

    /**
     * Shows track info carrying only the item's title and description, for an asset whose tags
     * could not be read.
     */
    public final void run() {
        activity.removeDialog(3);
        Audio74338.clearPendingItem(activity);
        Audio74338.clearInfoTask(activity);
        activity.infoTitle = item.getTitle();
        // Tag fields become empty strings rather than null.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDescription();
        Audio74338.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
