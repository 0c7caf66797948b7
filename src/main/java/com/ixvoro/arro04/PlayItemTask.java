package com.ixvoro.arro04;

/**
 * Task that applies a playback result to the track info of Audio65546
 * and shows the track info dialog.
 */
final class PlayItemTask implements Runnable {
    final Audio65546 activity;
    final AudioItem item;
    final PlaybackResult result;

    PlayItemTask(Audio65546 activity, AudioItem item, PlaybackResult result) {
        this.activity = activity;
        this.item = item;
        this.result = result;
    }

    @Override
    public void run() {
        // Dialog 3 goes before the result is applied. The item URI is checked against the last bad
        // source only after dialog 2 is requested.
        activity.removeDialog(3);
        activity.setStreamTrackInfo(item, result);
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.differsFromFailedUrl(item.getUri());
    }
}
