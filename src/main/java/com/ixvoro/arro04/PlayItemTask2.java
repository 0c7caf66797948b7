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
        // Dialog 3 goes before the result is applied. onTrackInfoShown runs with the item's
        // filename only after dialog 2 is requested.
        activity.removeDialog(3);
        Audio74333.applyTrackInfo(activity, item, result);
        Audio74333.prepareTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio74333.onTrackInfoShown(activity, item.getFilename());
    }
}
