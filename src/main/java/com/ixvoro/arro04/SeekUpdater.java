/*
 * Copies Audio74338's service position to its seek bar and time label, then reposts
 * activity.seekUpdater after one second while playing. With no service it stops at once. With no
 * seek bar it only calls Audio74338.isDebugLogging and does not repost, which ends the cycle.
 */
package com.ixvoro.arro04;

final class SeekUpdater implements Runnable {

    final Audio74338 activity;

    SeekUpdater(Audio74338 audio74338) {
        activity = audio74338;
    }

    /**
     * Updates the seek bar and current time, and reschedules itself every 1000 ms only while
     * playing.
     */
    public final void run() {
        if (activity.audioService == null) {
            return;
        }
        if (activity.seekBar != null) {
            int time = activity.audioService.getCurrentPosition();
            activity.seekBar.setProgress(time);
            // Position -1 still reaches the bar, but the label reads 0:00.
            activity.setCurrentTime((time != -1) ? Audio74338.formatTime(time) : "0:00");
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.seekUpdater, 1000);
            }
        } else {
            Audio74338.isDebugLogging();
        }
    }
}
