/*
 * Applies audio-service broadcasts to the Audio74338 screen, but only while the service's playlist
 * matches the screen's own playlist. A STATE_CHANGED intent names a PlayerState. Each state resets
 * or refreshes the seek bar, current-time text, play/pause buttons and blink timer held in the
 * activity's fields, and the list adapter is then told its data changed. POSITION_CHANGED moves
 * the seek bar and time label, NOW_PLAYING_TEXT_CHANGED and ERROR set the title text, and
 * TRACK_CHANGED does nothing. The receiver works directly on package-visible fields and static
 * helpers of the activity, so those names must stay in step with that class.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio74338$AudioServiceReceiver extends BroadcastReceiver {
    final Audio74338 activity;

    /**
     * Keeps the activity that creates and registers this receiver in onStart; every UI update goes
     * through it.
     */
    public Audio74338$AudioServiceReceiver(Audio74338 audio74338) {
        super();
        activity = audio74338;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts arrive while the service plays another playlist too; they are dropped here so
        // that playback doesn't change this screen's controls.
        if (activity.isPlayingThisPlaylist()) {
            if ("com.ixvoro.arro04.broadcast.STATE_CHANGED".equals(action)) {
                String extraState = intent.getStringExtra("com.ixvoro.arro04.extra.STATE");
                int player = intent.getIntExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that isn't a PlayerState
                // constant and NullPointerException when the STATE extra is missing.
                PlayerState state = PlayerState.valueOf(extraState);
                switch (state) {
                    case Preparing: {
                        // A new track is starting: the title is taken from the service, the pause
                        // button is shown, and the position is reset to 0:00 before any
                        // POSITION_CHANGED arrives.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        Audio74338.updatePlayPauseButtons(activity, true);
                        if ((activity.blinkTimer != null) && (activity.currentTimeView != null)) {
                            activity.blinkTimer.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // refreshSeekBar reads the duration and position from the service and
                        // schedules seekUpdater again while the track plays.
                        activity.refreshSeekBar();
                        Audio74338.updatePlayPauseButtons(activity, true);
                        if ((activity.blinkTimer != null) && (activity.currentTimeView != null)) {
                            activity.blinkTimer.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused is the only state that starts blinkTimer; the other states
                        // stop it.
                        Audio74338.updatePlayPauseButtons(activity, false);
                        if (activity.blinkTimer != null) {
                            activity.blinkTimer.startBlinking();
                        }
                        break;
                    }
                    case Stopped: {
                        // Only this state looks the seek bar up again, so the reset works even
                        // after onStop has cleared the field.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        Audio74338.updatePlayPauseButtons(activity, false);
                        if ((activity.blinkTimer != null) && (activity.currentTimeView != null)) {
                            activity.blinkTimer.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((activity.statusText == null) || activity.statusText.equals(activity.getString(R.string.no_track))) {
                            // Leave the text alone. It's either the default value or unset.
                        } else {
                            // A stopped player blanks a real track name; the no_track default or
                            // an unset value is kept.
                            activity.setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Runs after any state change so list rows redraw; the adapter must be a
                // BaseAdapter for the cast.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixvoro.arro04.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The same value moves the seek bar and, through TimeFormatter.format, the
                    // time label; refreshSeekBar sets the bar's max from the duration in the same
                    // units.
                    int seekPosition = intent.getIntExtra("com.ixvoro.arro04.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                }
            } else if ("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixvoro.arro04.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no_track string. Non-empty text is blanked when the
                // service has stopped and the title already shows something other than no_track,
                // which matches what the Stopped case does.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if ((activity.audioService != null) && (activity.audioService.getPlayerState() == PlayerState.Stopped) && (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("com.ixvoro.arro04.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here...
            } else if ("com.ixvoro.arro04.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String error = intent.getStringExtra("com.ixvoro.arro04.extra.ERROR_MESSAGE");
                if (error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
