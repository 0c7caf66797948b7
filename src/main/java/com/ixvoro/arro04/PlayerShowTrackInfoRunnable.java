/*
 * Shows dialog 2 with track info taken from the item alone. It removes dialog 3 and clears the
 * pending item and task. The title and description come from the item, while artist, album, year
 * and shoutcast are blanked. It then resets the scroll position and marks the info as showing.
 */
package com.ixvoro.arro04;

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
        this.activity.pendingItem = null;
        // Here the task is cleared before the fields are filled, whereas PlayerTrackInfoCallback
        // clears it afterwards.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // showingTrackInfo and trackInfoScrollY are set before the dialog opens, so they are
        // already in place when it does.
        this.activity.showDialog(2);
    }
}
