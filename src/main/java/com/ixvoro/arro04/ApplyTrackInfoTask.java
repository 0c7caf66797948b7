package com.ixvoro.arro04;

/**
 * Shows the track info dialog of Audio65545 with the title and genre of an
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

        Audio65545.stopTrackInfoLoading(activity);
        Audio65545.clearTrackInfoTask(activity);

        // Every field is reassigned, so nothing from a previously shown track carries over.
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoGenre = item.getGenre();

        Audio65545.prepareTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
