/*
 * Handles only user-initiated seek bar changes, so calls to setProgress from code never cause a
 * seek, and does nothing without an audio service. The service seeks only when
 * isPlayingThisPlaylist holds, while the time label tracks the thumb in every case.
 */
package com.ixvoro.arro04;

import android.widget.SeekBar;

final class SeekBarListener22 implements SeekBar.OnSeekBarChangeListener {
    final Audio74333 activity;

    SeekBarListener22(Audio74333 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingThisPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(Audio74333.formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
