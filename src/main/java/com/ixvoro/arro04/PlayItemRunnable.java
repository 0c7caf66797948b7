/*
 * Runnable that shows stream track info for one item. It closes dialog 3, fills the info fields
 * from the PlaybackResult, resets the scroll and opens dialog 2, then passes the item's URI to
 * differsFromFailedUrl.
 */
package com.ixvoro.arro04;

final class PlayItemRunnable implements Runnable {

   final Audio65545 audioPlayer;
   final AudioItem item;
   final PlaybackResult result;


    PlayItemRunnable(Audio65545 audioPlayer, AudioItem item, PlaybackResult result) {
        this.audioPlayer = audioPlayer;
        this.item = item;
        this.result = result;
    }


    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        audioPlayer.setStreamTrackInfo(this.item, this.result);
        audioPlayer.trackInfoScrollY = 0;
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
        audioPlayer.differsFromFailedUrl(this.item.getUri());
    }
}
