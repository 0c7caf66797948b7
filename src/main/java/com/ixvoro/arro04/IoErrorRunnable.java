/*
 * Fallback that swaps Audio74343's dialog 3 for the track info dialog, without any tags.
 */
package com.ixvoro.arro04;

final class IoErrorRunnable implements Runnable {

    final Audio74343 activity;
    final AudioItem item;

    IoErrorRunnable(Audio74343 audio74343, AudioItem item) {
        activity = audio74343;
        this.item = item;
    }

    /**
     * The asset could not be opened: shows track info carrying only the title and description;
     * artist, album, year and the Shoutcast field are cleared.
     */
    public final void run() {
        activity.removeDialog(3);
        // Both are cleared, so the screen no longer waits on this item or this task.
        activity.pendingItem = null;
        activity.infoTask = null;
        activity.infoTitle = item.getTitle();
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDescription();
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // Shown last, once every info field and the showing flag are set.
        activity.showDialog(2);
    }
}
