/*
 * Reacts only to user drags, so progress set by code is ignored, and does nothing while no audio
 * service is bound. A drag seeks the service only while Audio65546 is playing its own playlist,
 * but the time label follows the thumb either way.
 */
package com.ixvoro.arro04;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio65546 activity;

    SeekBarListener2(Audio65546 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(Audio65546.formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
