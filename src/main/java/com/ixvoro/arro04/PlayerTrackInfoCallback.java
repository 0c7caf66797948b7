/*
 * Receives loaded metadata for one item and shows it in dialog 2. It removes dialog 3, clears the
 * pending item and copies the item's title and description. When metadata is non-null it also
 * copies the artist, album and year, and otherwise blanks them. It then resets the scroll
 * position, marks the info as showing and clears the task before opening the dialog.
 */
package com.ixvoro.arro04;

final class PlayerTrackInfoCallback implements MetadataListener {
    final Audio74335 activity;
    final AudioItem item;

    PlayerTrackInfoCallback(final Audio74335 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        if(metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The task reference is cleared only after every field is filled, just before the dialog
        // is shown.
        this.activity.trackInfoTask = null;
        this.activity.showDialog(2);
    }
}
