package com.ixvoro.arro04;

/**
 * Shows the track info dialog of Audio65546 with the title and description of an
 * item and empty artist, album, year and Shoutcast fields.
 */
final class ApplyLoadedTrackInfoTask implements Runnable {
    final Audio65546 activity;
    final AudioItem item;

    ApplyLoadedTrackInfoTask(Audio65546 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is removed and loading stopped before the fields are filled.
        activity.removeDialog(3);

        activity.pendingItem = null;

        activity.currentTask = null;

        // All six fields are reassigned, so values from a previous track never carry over.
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
