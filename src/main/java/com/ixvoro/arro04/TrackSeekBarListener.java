/*
 * Seek bar listener for Audio74338 that treats drag progress as milliseconds. The value is passed
 * to the audio service's seekTo and formatted into the current-time label.
 */
package com.ixvoro.arro04;

import android.widget.SeekBar;

/**
 * Applies only user drags of Audio74338's seek bar to playback; progress set from code is ignored
 * here.
 */
final class TrackSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio74338 activity;

    TrackSeekBarListener(Audio74338 audio74338) {
        activity = audio74338;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Without an audio service nothing happens, not even the label update.
        if (fromUser && (activity.audioService != null)) {
            // Seeks only while the service plays this playlist, but the time label always follows
            // the drag.
            if (activity.isPlayingThisPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(Audio74338.formatTime(progress));
        }
    }

    /**
     * Touch start and stop need no handling, because each progress change is applied at once.
     */
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }
}
