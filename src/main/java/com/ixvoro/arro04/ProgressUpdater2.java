/*
 * Each pass runs on the seek bar's message queue and reads the service position once. It writes
 * that position to the bar and, through TimeFormatter, to the label. It posts
 * activity.progressUpdater again only while isPlaying is true, so a pause ends the cycle until
 * something posts it again.
 */
package com.ixvoro.arro04;

/**
 * Copies the service's position to the seek bar and time label of Audio74336, and reschedules
 * itself every second while playing.
 */
final class ProgressUpdater2 implements Runnable {
    final Audio74336 activity;

    ProgressUpdater2(final Audio74336 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // onStop drops the seek bar; the next updateSeekBar finds it again and reposts this.
        if (this.activity.audioService != null && this.activity.seekBar != null) {
            // Read once, so the bar and the label show the same value.
            int position = this.activity.audioService.getCurrentPosition();
            // A position of -1 means none is available: the bar shows 0 and the label 0:00.
            if (position != -1) {
                this.activity.seekBar.setProgress(position);
                this.activity.setCurrentTime(TimeFormatter.format(position));
            } else {
                this.activity.seekBar.setProgress(0);
                this.activity.setCurrentTime("0:00");
            }

            if (this.activity.audioService.isPlaying()) {
                // Posts the activity's progressUpdater field, so the cycle continues with whatever
                // runnable that field holds at this moment.
                this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000L);
            }
        }
    }
}
