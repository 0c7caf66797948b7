/*
 * Turns a finished metadata load for one AudioItem into Audio74343's track info display. It copies
 * the item's and the metadata's fields into the activity's info fields and clears the pending item
 * and task. Only then does it call showDialog(2), so every field is set before that call.
 */
package com.ixvoro.arro04;

final class PlaylistLoadCallback implements MetadataListener {

    final Audio74343 activity;
    final AudioItem item;

    PlaylistLoadCallback(Audio74343 audio74343, AudioItem item) {
        activity = audio74343;
        this.item = item;
    }

    /**
     * Closes dialog 3 and shows track info. Title and description always come from the item; null
     * metadata leaves artist, album and year empty.
     */
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.pendingItem = null;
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
        // The Shoutcast field is blanked on every load, so no value from an earlier display
        // remains in it.
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDescription();
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // ProgressCancelListener acts only while infoTask is non-null, so once this is cleared a
        // late cancel of dialog 3 does nothing.
        activity.infoTask = null;
        activity.showDialog(2);
    }
}
