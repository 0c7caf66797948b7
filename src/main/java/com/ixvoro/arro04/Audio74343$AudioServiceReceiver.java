/*
 * Turns the audio service's broadcasts into updates on the playlist screen of the activity given
 * at construction. Every broadcast is dropped unless isPlayingPlaylist confirms that the service
 * is playing the activity's own playlist. A state change updates the seek bar, time label,
 * play/pause buttons, blink timer and title, and then redraws the list. Position, now-playing text
 * and error broadcasts each touch only the seek bar and time label or the title. The receiver
 * reads and writes the activity's package-visible fields directly instead of going through
 * accessors.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio74343$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity whose views and fields this receiver updates; it is set once in the
	 * constructor.
	 */
	final Audio74343 activity;

    /**
     * Constructor.
     * 
     * @param activity The activity that this receiver
     * has been registered with.
     */
	public Audio74343$AudioServiceReceiver(Audio74343 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts about a different playlist are ignored completely, so a screen showing
		// another playlist keeps its own controls unchanged.
		if (activity.isPlayingPlaylist()) {
			if ("com.ixvoro.arro04.broadcast.STATE_CHANGED".equals(action)) {
                String playerState_s =
                        intent.getStringExtra("com.ixvoro.arro04.extra.STATE");
                intent.getIntExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws if the STATE extra is missing or is not the name of
                // an enum constant, so every STATE_CHANGED sender must include a valid name.
                switch (PlayerState.valueOf(playerState_s)) {
                case Playing:
                    // refreshPlaybackUi reloads the duration, position and title from the service.
                    // Blinking of the time label, which marks the paused state, is stopped and the
                    // label is forced visible because blinking may have left it hidden.
                    activity.refreshPlaybackUi();
                    activity.updatePlayPauseButtons(true);
                    if ((activity.blinkTimer != null) &&
                            (activity.currentTimeView != null)) {
                        activity.blinkTimer.stopBlinking();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // onStop drops the seek bar reference, so it is looked up again here before being
                // reset to zero.
                case Stopped:
                    if (activity.seekBar == null)
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTimeText("0:00");
                    activity.updatePlayPauseButtons(false);
                    if ((activity.blinkTimer != null) &&
                            (activity.currentTimeView != null)) {
                        activity.blinkTimer.stopBlinking();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared unless it already shows the no-track string, so that
                    // message survives a stop.
                    if (activity.statusText != null) {
                        if (activity.statusText.equals(
                                activity.getString(R.string.no_track)) == false)
                            activity.setTrackTitle("");
                    }
                    break;
                // While the track prepares, the service's now-playing text and the pause button
                // are shown, and the position is reset to 0:00.
                case Preparing:
                    if (activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    activity.updatePlayPauseButtons(true);
                    if ((activity.blinkTimer != null) &&
                            (activity.currentTimeView != null)) {
                        activity.blinkTimer.stopBlinking();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTimeText("0:00");
                    break;
                // Paused shows the play button and starts the time label blinking; unlike the
                // other states, it does not force the label visible.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    if (activity.blinkTimer != null)
                        activity.blinkTimer.startBlinking();
                    break;
                default:
                    break;
                }
                // The list is redrawn after every state broadcast, including unhandled states, so
                // each row's markers follow the service.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixvoro.arro04.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are applied only while a seek bar exists. A missing
                // SEEK_POSITION counts as 0, and the same value drives both the bar, whose maximum
                // is the service duration, and the formatted label.
                if (activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixvoro.arro04.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Missing or empty text becomes the no-track string. Non-empty text is blanked
				// when the service is stopped and the current title is anything other than the
				// no-track string.
				String text = intent.getStringExtra(
						"com.ixvoro.arro04.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0)) {
					if (activity.audioService != null) {
						if (activity.audioService.getPlayerState() == PlayerState.Stopped &&
							activity.statusText != null) {
							if (activity.statusText.equals(activity.getString(R.string.no_track)) == false)
							text = "";
						}
					}
				} else {
					text = activity.getString(R.string.no_track);
				}
                activity.setTrackTitle(text);
			} else if ("com.ixvoro.arro04.broadcast.ERROR".equals(action)) {
                // Only a present error message replaces the title; a missing extra leaves the
                // title as it is.
                String text = intent.getStringExtra("com.ixvoro.arro04.extra.ERROR_MESSAGE");
                if (text != null)
                    activity.setTrackTitle(text);
            }
		}
	}

}
