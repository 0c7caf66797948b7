/*
 * Audio74336 error path for the info request. It sets the same fields that TrackInfoCallback2 sets
 * for null metadata, but here both references are cleared before the fields are set. It then
 * closes dialog 3 and opens dialog 2.
 */
package com.ixvoro.arro04;

/**
 * Posted when a track's asset cannot be opened for its tags: opens Audio74336's info dialog
 * with only the title and description, leaving every metadata field empty.
 */
final class TrackInfoErrorPoster implements Runnable {
    final Audio74336 activity;
    final AudioItem item;

    TrackInfoErrorPoster(final Audio74336 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 opens, the same order as on the success path.
        this.activity.removeDialog(3);
        // Clearing the pending item and the task marks the info request as finished.
        this.activity.trackInfoItem = null;
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
