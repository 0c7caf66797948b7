/*
 * Copies the audio service's position into the seek bar and the time label. While playback
 * continues, it posts the player's positionUpdater again one second later, which keeps the updates
 * going.
 */
package com.ixvoro.arro04;

final class ProgressUpdater implements Runnable {

    //  Field
    final Audio65545 audioPlayer;


    //  Constructor
    ProgressUpdater(Audio65545 audioPlayer) {
        this.audioPlayer = audioPlayer;
    }


    @Override
    public final void run() {
        if (this.audioPlayer.audioService != null) {
            if (this.audioPlayer.seekBar != null) {
                int pos = this.audioPlayer.audioService.getCurrentPosition();
                // A position of -1 is passed to the bar unchanged, but the label shows 0:00
                // instead of formatTime(-1).
                if (pos != -1) {
                    this.audioPlayer.seekBar.setProgress(pos);
                    this.audioPlayer.setCurrentTime(Audio65545.formatTime(pos));
                } else {
                    this.audioPlayer.seekBar.setProgress(pos);
                    this.audioPlayer.setCurrentTime("0:00");
                }
                // The next update is scheduled only while the service reports playing, so once
                // playback stops the updates end.
                if (this.audioPlayer.audioService.isPlaying()) {
                    this.audioPlayer.seekBar.postDelayed(this.audioPlayer.positionUpdater, 1000L);
                }
            } else {
                // Without a seek bar no further update is scheduled.
                Audio65545.isDebugLogging();
            }
        }
    }
}
