/*
 * Applies results from the playlist manager service to the owning screen. After a load or an
 * expansion, it takes the manager's current playlist and reapplies the repeat and shuffle modes
 * stored in preferences. It then passes that playlist to the service through syncServicePlaylist
 * and refreshes the list and indicators; only after a load is the playlist also saved. A failed
 * load starts an expansion. An expansion, or an error while expanding, hides the refresh spinner.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74342$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio74342 activity;
	
	public Audio74342$PlaylistManagerReceiver(Audio74342 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String statusName;
		Playlist playlist;
		PlaylistMode playlistMode;
		RepeatMode repeatMode;
		boolean updateService = true;
		String action = intent.getAction();
		if ("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// updateService is cleared when no service is bound, or when the service holds a
			// playlist that does not match this one, so this screen never replaces another
			// screen's playlist. It stays true when the service holds no playlist, and clearing it
			// on a null service guards the service calls below.
			if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null
					&& !this.activity.audioService.getPlaylist().matches(this.activity.playlist))) {
				updateService = false;
			}
			// The modes come from preferences, not from the loaded file, so the user's latest
			// choice wins over what was saved with the playlist.
			repeatMode = this.activity.getRepeatMode();
			playlistMode = this.activity.getPlaylistMode();
			// The manager hands its result over through a static field rather than in the intent;
			// a null result leaves the screen unchanged.
			playlist = Audio74342_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);
				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.refreshList(this.activity.getListView());
				this.activity.updateIndicators();
				this.activity.savePlaylist();
				if (updateService) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.updatePlaylist();
				}
				this.activity.updateSeekBar();
				// After a reload while the service is paused on this playlist, blinking is
				// restarted, because the list refresh does not restore it.
				if (this.activity.audioService != null && this.activity.isPlayingThisPlaylist()
						&& this.activity.audioService.getPlayerState() == PlayerState.Paused) {
					this.activity.startBlinking();
				}
			}
		} else if ("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved copy could be used, so the playlist is rebuilt from the resource arrays;
			// the result comes back as PLAYLIST_EXPANDED.
			this.activity.expandPlaylist();
		} else if ("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null
					&& !this.activity.audioService.getPlaylist().matches(this.activity.playlist))) {
				updateService = false;
			}
			repeatMode = this.activity.getRepeatMode();
			playlistMode = this.activity.getPlaylistMode();
			playlist = Audio74342_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);
				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.refreshList(this.activity.getListView());
				this.activity.updateIndicators();
				if (updateService) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.updatePlaylist();
				}
			}
			// Runs even when the manager has no playlist, so the spinner never stays up after an
			// expansion ends.
			this.activity.hideRefreshProgress();
		} else if ("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.ERROR".equals(action)) {
			statusName = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				PlaylistStatus status;
				try {
					// A status name that PlaylistStatus does not know ends handling silently;
					// among the known ones, only ERROR_EXPANDING changes anything.
					status = PlaylistStatus.valueOf(statusName);
				} catch (IllegalArgumentException e) {
					return;
				}
				switch (status) {
				case ERROR_EXPANDING:
					this.activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
