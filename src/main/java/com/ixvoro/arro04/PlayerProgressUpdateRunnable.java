/*
 * Copies the audio service's playback position into the seek bar and the current-time text. While
 * the service is playing, it reposts activity.progressUpdater one second later through the seek
 * bar. Updates therefore repeat until playback stops, and with no service or no seek bar nothing
 * is reposted.
 */
package com.ixvoro.arro04;

final class PlayerProgressUpdateRunnable implements Runnable {
    final Audio74335 activity;

    PlayerProgressUpdateRunnable(final Audio74335 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(this.activity.audioService != null) {
            if(this.activity.seekBar == null) {
                Audio74335.isDebugLogging();
            } else {
                int position = this.activity.audioService.getCurrentPosition();
                // A position of -1 still goes to the seek bar unchanged, but the text shows "0:00"
                // instead of a formatted time.
                if(position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(Audio74335.formatTime(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime("0:00");
                }

                if(this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000L);
                }
            }
        }
    }
}
