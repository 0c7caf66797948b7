package com.ixvoro.arro04;

/**
 * Shows the track info dialog of Audio65545 with the title and description of an
 * item and empty artist, album, year and Shoutcast fields.
 */
final class ApplyTrackInfoTask implements Runnable {
    /**
     * Invoked through run(). Which thread or handler posts it is decided by the caller.
     */
    final Audio65545 activity;
    final AudioItem item;

    ApplyTrackInfoTask(Audio65545 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before the fields are filled and dialog 2 opens.
        activity.removeDialog(3);

        activity.pendingItem = null;
        activity.currentTask = null;

        // Every field is reassigned, so nothing from a previously shown track carries over.
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
