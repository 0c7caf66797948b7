/*
 * Metadata callback for Audio74338 that replaces dialog 3 with the track info dialog, filling the
 * activity's info fields from the item and the loaded tags.
 */
package com.ixvoro.arro04;

final class FileInfoCallback implements MetadataListener {

    final Audio74338 activity;
    final AudioItem item;

    FileInfoCallback(Audio74338 audio74338, AudioItem item) {
        activity = audio74338;
        this.item = item;
    }

    /**
     * Closes dialog 3 and shows the track info. Title and description come from the item; null
     * metadata leaves artist, album and year empty.
     */
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 goes first; showDialog(2) is called last, after every info field and the
        // showing flag are set.
        activity.removeDialog(3);
        Audio74338.clearPendingItem(activity);
        activity.infoTitle = item.getTitle();
        if (metadata != null) {
            activity.infoArtist = metadata.getArtist();
            activity.infoAlbum = metadata.getAlbum();
            activity.infoYear = metadata.getYear();
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // File tags have no such field, so it is always blanked here.
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDescription();
        Audio74338.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio74338.clearInfoTask(activity);
        activity.showDialog(2);
    }
}
