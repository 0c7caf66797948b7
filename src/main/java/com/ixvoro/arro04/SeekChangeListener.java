/*
 * Forwards user drags on Audio74336's seek bar. Each progress step seeks the service if a playlist
 * is playing, and rewrites the time label through TimeFormatter. The tracking-touch callbacks are
 * empty, so seeking happens continuously during a drag rather than once on release. When
 * audioService is null, a drag changes neither the playback nor the label.
 */
package com.ixvoro.arro04;

import android.widget.SeekBar;

/**
 * Seeks the audio service when the user drags Audio74336's seek bar.
 */
final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio74336 activity;

    SeekChangeListener(final Audio74336 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and are ignored, so only drags
        // seek or relabel.
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            // The label follows the drag even when no seek is sent.
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
