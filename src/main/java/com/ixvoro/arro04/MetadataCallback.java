package com.ixvoro.arro04;

/**
 * Listener that fills in the track info of Audio65546 from the received
 * metadata and shows the track info dialog.
 */
final class MetadataCallback implements MetadataListener {
    final Audio65546 activity;
    final AudioItem item;

    MetadataCallback(Audio65546 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);

        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();

        // Null metadata leaves artist, album and year empty instead of failing.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Shoutcast is always empty here, and the description comes from the item, not the
        // metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;

        activity.currentTask = null;
        activity.showDialog(2);
    }
}
