/*
 * Reacts only to seek bar changes made by the user; changes made by code are ignored, as are touch
 * start and stop.
 */
package com.ixvoro.arro04;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
    final Audio74335 activity;

    SeekBarListener3(final Audio74335 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if(fromUser && this.activity.audioService != null) {
            // If another playlist is playing, dragging moves the time label but not playback.
            if(this.activity.isPlayingThisPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }

            // The label follows the thumb whenever the audio service is non-null, even when no
            // seek was made.
            this.activity.setCurrentTime(Audio74335.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
