package com.ixvoro.arro04;

/**
 * Opens the info dialog with only the title and detail, leaving every metadata field empty.
 */
final class PlayerShowTrackInfoRunnable implements Runnable {
    final Audio74335 activity;
    final AudioItem item;

    PlayerShowTrackInfoRunnable(final Audio74335 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio74335.clearTaskState(this.activity);
        // Here prepareTrackInfo runs before the fields are filled, whereas PlayerTrackInfoCallback
        // calls it afterwards.
        Audio74335.prepareTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDetail = this.item.getDescription();
        Audio74335.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
