/*
 * Turns playback broadcasts from the audio service into updates of the owning screen's controls. A
 * broadcast is ignored unless the service is playing this screen's playlist, so another screen's
 * playback never changes these controls. The action picks the branch. State changes switch the
 * play and pause buttons, the blinking and the seek bar, then redraw the list. Position updates
 * move the seek bar and the current time. Text changes and errors replace the track title.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio74342$AudioServiceReceiver extends BroadcastReceiver {

	final Audio74342 activity;
	
	public Audio74342$AudioServiceReceiver(Audio74342 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Checked before the action is read, so nothing here runs while the service holds another
		// playlist.
		boolean isCurrentPlaylist = this.activity.isPlayingThisPlaylist();
		if (!(isCurrentPlaylist)) {
		} else {
			if ("com.ixvoro.arro04.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixvoro.arro04.extra.STATE");
				intent.getIntExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
				// An unknown or missing state name becomes null, and the broadcast is then dropped
				// before any control or the list is touched.
				PlayerState state = parseState(stateName);
				if (state == null) {
					return;
				}
				switch (state) {
				case Paused:
					this.activity.updatePlayPauseButtons(false);
					// While paused, the current time label blinks until a Playing, Preparing or
					// Stopped state arrives.
					this.activity.startBlinking();
					break;
				case Playing:
					this.activity.updateSeekBar();
					this.activity.updatePlayPauseButtons(true);
					this.activity.stopBlinking();
					break;
				// A new track is starting, so the title is taken from the service and the seek bar
				// and time are reset to zero before any position broadcast arrives.
				case Preparing:
					if (this.activity.audioService != null) {
						String title = this.activity.audioService.getNowPlayingText();
						this.activity.setTrackTitle(title);
					}
					this.activity.updatePlayPauseButtons(true);
					this.activity.stopBlinking();
					if (this.activity.seekBar != null) {
						this.activity.seekBar.setProgress(0);
					}
					this.activity.setTimeCurrent("0:00");
					break;
				case Stopped:
					this.activity.resetSeekBar();
					this.activity.updatePlayPauseButtons(false);
					this.activity.stopBlinking();
					// The title is blanked unless it already shows the no-track text, so that
					// message stays on screen after a stop.
					String statusText = this.activity.statusText;
					if (statusText != null) {
						String noTrackText = this.activity.getString(R.string.no_track);
						boolean noTrack = statusText.equals(noTrackText);
						if (!(noTrack)) {
							String emptyText = "";
							this.activity.setTrackTitle(emptyText);
						}
					}
					break;
				default:
					break;
				}
				// Runs after every recognized state, so the list redraws with the new state.
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixvoro.arro04.broadcast.POSITION_CHANGED".equals(action)) {
				if (this.activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixvoro.arro04.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					this.activity.setTimeCurrent(timeText);
				}
			} else if ("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixvoro.arro04.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no-track string. Nonempty text that arrives
				// while stopped becomes "" unless the title already shows the no-track text, in
				// which case the new text is kept.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (this.activity.audioService != null) {
						if (this.activity.audioService.getPlayerState() == PlayerState.Stopped) {
							if (this.activity.statusText == null) {
							} else {
								String statusText = this.activity.statusText;
								String noTrackText = this.activity.getString(R.string.no_track);
								boolean noTrack = statusText.equals(noTrackText);
								if (!(noTrack)) {
									nowPlayingText = "";
								}
							}
						}
					}
				} else {
					nowPlayingText = this.activity.getString(R.string.no_track);
				}
				this.activity.setTrackTitle(nowPlayingText);
			} else if ("com.ixvoro.arro04.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixvoro.arro04.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixvoro.arro04.extra.ERROR_MESSAGE");
				if (message != null) {
					this.activity.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Returns null instead of throwing. For example, "Foo" makes valueOf throw
	 * IllegalArgumentException, which is caught here.
	 */
	private static PlayerState parseState(String name) {
		if (name == null) {
			return null;
		}
		try {
			return PlayerState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

}
