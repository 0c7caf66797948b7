/*
 * Turns the user's drags of the seek bar into seeks on the audio service and keeps the time label
 * in step. Progress changes made by code, and touch start and stop, are ignored.
 */
package com.ixvoro.arro04;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    //  Field
    final Audio65545 audioPlayer;


    //  Constructor
    SeekBarListener(Audio65545 audioPlayer) {
        this.audioPlayer = audioPlayer;
    }


    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (this.audioPlayer.audioService != null) {
                // The label follows the drag whenever the service exists, but the service seeks
                // only while isPlayingPlaylist is true.
                if (this.audioPlayer.isPlayingPlaylist()) {
                    this.audioPlayer.audioService.seekTo(progress);
                }
                this.audioPlayer.setCurrentTime(Audio65545.formatTime(progress));
            }
        }
    }


    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // no-op
    }


    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // no-op
    }
}
