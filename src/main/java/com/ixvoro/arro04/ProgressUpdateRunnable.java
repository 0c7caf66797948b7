/*
 * Refreshes the seek bar and the current-time label from the service's playback position. It then
 * reposts the activity's positionUpdater one second later while playback continues, which keeps
 * the updates looping until it stops.
 */
package com.ixvoro.arro04;

final class ProgressUpdateRunnable implements Runnable {
    final Audio65546 activity;

    ProgressUpdateRunnable(Audio65546 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.audioService == null) {
            return;
        }

        if (activity.seekBar != null) {
            int position = activity.audioService.getCurrentPosition();
            // A position of -1 is still passed to the seek bar, but the label shows 0:00 instead
            // of a formatted time.
            if (position != -1) {
                activity.seekBar.setProgress(position);
                activity.setCurrentTime(Audio65546.formatTime(position));
            } else {
                activity.seekBar.setProgress(position);
                activity.setCurrentTime("0:00");
            }
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
            }
        } else {
            Audio65546.isDebugLogging();
        }
    }
}
