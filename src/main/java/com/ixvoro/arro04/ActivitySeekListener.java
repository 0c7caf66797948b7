/*
 * Handles user drags of the seek bar when a playback service is bound. It always updates the time
 * label but seeks only while this activity's playlist is the one playing. Progress changes that do
 * not come from the user are ignored.
 */
package com.ixvoro.arro04;

import android.widget.SeekBar;

final class ActivitySeekListener implements SeekBar.OnSeekBarChangeListener {
	
	final Audio74342 activity;
	
	ActivitySeekListener(Audio74342 activity) {
		this.activity = activity;
	}
	
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
        	if (activity.isPlayingThisPlaylist()) { 
        		activity.audioService.seekTo(progress);
        	}
        	activity.setTimeCurrent(Audio74342.formatTime(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }
}
