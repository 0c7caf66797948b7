package com.ixvoro.arro04;

/**
 * Task that applies a playback result to the track info of Audio74333
 * and shows the track info dialog.
 */
final class PlayItemTask2 implements Runnable {
    final Audio74333 activity;
    final AudioItem item;
    final PlaybackResult result;

    PlayItemTask2(Audio74333 activity, AudioItem item, PlaybackResult result) {
        this.activity = activity;
        this.item = item;
        this.result = result;
    }

    @Override
    public void run() {
        // Dialog 3 goes before the result is applied. The differsFromFailedUrl check on the item URI runs
        // only after dialog 2 is requested; its result is not used.
        activity.removeDialog(3);
        activity.setTrackInfo(item, result);
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.differsFromFailedUrl(item.getUri());
    }
}
