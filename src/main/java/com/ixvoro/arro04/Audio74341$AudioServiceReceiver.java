/*
 * Mirrors AudioService broadcasts onto an Audio74341 screen by writing its package-visible fields
 * and calling its view helpers. Every branch is skipped unless the activity's playlist matches the
 * one the service holds, so events about another screen's playback leave this one untouched. A
 * STATE_CHANGED broadcast updates the seek bar, time labels, play and pause buttons, blinking and
 * title for the new PlayerState and then redraws the list. POSITION_CHANGED moves the seek bar,
 * and NOW_PLAYING_TEXT_CHANGED and ERROR replace the title text.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio74341$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views and fields each broadcast updates, fixed when the receiver is
     * built.
     */
    final Audio74341 activity;

    public Audio74341$AudioServiceReceiver(Audio74341 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(this.activity.isPlayingPlaylist()) {
            BaseAdapter adapter;
            if("com.ixvoro.arro04.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.ixvoro.arro04.extra.STATE");
                intent.getIntExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant; valueOf throws
                // for any other string and for null.
                switch(PlayerState.valueOf(status)) {
                    case Stopped:
                        // onStop clears seekBar, so a stop that arrives before updateSeekBar runs
                        // again looks the view up here before resetting it.
                        if(this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar)this.activity.findViewById(R.id.seekbar);
                        }

                        if(this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setCurrentTime("0:00");
                        this.activity.updatePlayPauseButtons(false);
                        // Stops the paused-state blinking and makes the current time label visible
                        // again; both the timer and the label must exist.
                        if(this.activity.blinkTimer != null && this.activity.currentTimeView != null) {
                            this.activity.blinkTimer.stopBlinking();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop unless it already reads no_track, so that
                        // placeholder stays; a null statusText leaves the title as it is.
                        if(this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button at once and resets position and time to
                    // zero for the track being prepared.
                    case Preparing:
                        if(this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }

                        this.activity.updatePlayPauseButtons(true);
                        if(this.activity.blinkTimer != null && this.activity.currentTimeView != null) {
                            this.activity.blinkTimer.stopBlinking();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setCurrentTime("0:00");
                        break;
                    // Playing lets updateSeekBar read position and duration from the service and
                    // post the one-second progress ticker.
                    case Playing:
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        if(this.activity.blinkTimer != null && this.activity.currentTimeView != null) {
                            this.activity.blinkTimer.stopBlinking();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the last position; it only switches to the play button and
                    // starts the time label blinking.
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        if(this.activity.blinkTimer != null) {
                            this.activity.blinkTimer.startBlinking();
                        }
                }

                // Every state change ends by redrawing the list rows, whatever the new state was.
                adapter = (BaseAdapter)this.activity.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.ixvoro.arro04.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, as between onStop and the
                // next updateSeekBar; a missing extra counts as 0.
                if(this.activity.seekBar != null) {
                    int position = intent.getIntExtra("com.ixvoro.arro04.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixvoro.arro04.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track placeholder. A real text is blanked
                // instead when the service is stopped and the title does not read no_track; for
                // example "Song" arriving after a stop, while the title shows an older song,
                // clears the title rather than showing "Song".
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(this.activity.audioService != null && this.activity.audioService.getPlayerState() == PlayerState.Stopped && (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = this.activity.getString(R.string.no_track);
                }

                this.activity.setTrackTitle(nowPlaying);
            } else if(!"com.ixvoro.arro04.broadcast.TRACK_CHANGED".equals(action) && "com.ixvoro.arro04.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixvoro.arro04.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }

    }
}
