/*
 * Applies the playlist manager service's results to the activity given at construction. A loaded
 * or expanded playlist is read from the manager's static current-playlist slot and replaces the
 * activity's playlist. It takes the repeat and shuffle modes stored in preferences, is handed to
 * the audio service and is rebound to the list. A failed load asks for an expansion instead, and
 * both a finished expansion and an expansion error hide the refresh progress indicator.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74343$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio74343 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity The activity that this receiver
	 * has been registered with.
	 */
	public Audio74343$PlaylistManagerReceiver(Audio74343 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is decided before the playlist is replaced. The service is updated only if it
			// has no playlist yet or plays one matching the old playlist, so a service playing
			// some other playlist keeps it.
			boolean updateService = ((activity.audioService != null) &&
				((activity.audioService.getPlaylist() == null) ||
				 activity.audioService.getPlaylist().matches(activity.playlist)));

			/*
			 * Carry the current repeat and shuffle modes over to the
			 * loaded playlist.
			 */
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			// The result comes from the manager's static slot, not from the intent. A null result
			// leaves the old playlist, its list binding and the indicators untouched.
			Playlist newPlaylist = Audio74343_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.bindListView(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Only the load path writes the playlist back to the file; the expand path asked
				// the manager to save after expanding.
				activity.savePlaylist();
				if (updateService) {                           
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
				activity.refreshPlaybackUi();
				// refreshPlaybackUi does not start blinking, so a playlist reloaded while the
				// service is paused on it restarts the blinking here.
				if ((activity.audioService != null) &&
						activity.isPlayingPlaylist() &&
						(activity.audioService.getPlayerState() == PlayerState.Paused)) {
					if (activity.blinkTimer != null)
						activity.blinkTimer.startBlinking();
				}					
			}
		} else if ("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// When nothing could be loaded, the playlist is rebuilt from resources by expansion,
			// which later answers with PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} else if ("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean updateService = ((activity.audioService != null) &&
					((activity.audioService.getPlaylist() == null) ||
					 activity.audioService.getPlaylist().matches(activity.playlist)));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Audio74343_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.bindListView(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				if (updateService) {                           
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
			}
			// Progress is hidden even when no playlist was published, so the indicator cannot stay
			// stuck.
			activity.hideRefreshProgress();			
		} else if ("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText_s = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS");
			if (statusText_s != null) {
				// valueOf throws on a STATUS value that is not a PlaylistStatus name; of the valid
				// values, only ERROR_EXPANDING has an effect.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText_s);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();			
					break;
				default:
					break;
				}
			}
		}
	}
		
}
