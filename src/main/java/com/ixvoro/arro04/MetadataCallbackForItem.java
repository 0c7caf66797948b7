/*
 * Receives the metadata for one AudioItem and fills the player's track-info fields from it. It
 * then swaps dialog 3 for dialog 2 to show the result.
 */
package com.ixvoro.arro04;

final class MetadataCallbackForItem implements MetadataListener {

    //  Fields
    final Audio65545 audioPlayer;
    final AudioItem item;


    //  Constructor
    MetadataCallbackForItem(Audio65545 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }


    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
        // Dialog 3 closes and pendingItem clears before any field is written, and showDialog(2)
        // comes last, after every field is set.
        this.audioPlayer.removeDialog(3);
        this.audioPlayer.pendingItem = null;
        // Title and description always come from the item. Artist, album and year come from the
        // metadata, or are empty when it is null.
        this.audioPlayer.trackInfoTitle = this.item.getTitle();

        // With metadata present, its artist, album and year are copied as given.
        if (meta != null) {
            this.audioPlayer.trackInfoArtist = meta.getArtist();
            this.audioPlayer.trackInfoAlbum = meta.getAlbum();
            this.audioPlayer.trackInfoYear = meta.getYear();
        } else {
            this.audioPlayer.trackInfoArtist = "";
            this.audioPlayer.trackInfoAlbum = "";
            this.audioPlayer.trackInfoYear = "";
        }

        // The Shoutcast field is blanked on both paths.
        this.audioPlayer.trackInfoShoutcast = "";
        this.audioPlayer.trackInfoDescription = this.item.getDescription();

        // The info view opens scrolled to the top, and currentTask is cleared before the dialog is
        // shown.
        this.audioPlayer.trackInfoScrollY = 0;
        this.audioPlayer.showingTrackInfo = true;
        this.audioPlayer.currentTask = null;
        this.audioPlayer.showDialog(2);
    }
}
