package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the AudioService.
 */
final class PlayerServiceConnectionA implements ServiceConnection {
	final Audio74341 audio;

	PlayerServiceConnectionA(Audio74341 audio) {
		this.audio = audio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.isServiceBound = true;

		audio.updateSeekBar();

		if (audio.audioService.getPlayerState() == PlayerState.Paused) {
			audio.startTimeBlink();
		}
		if (audio.playlist != null && audio.audioService != null) {
			Playlist serviceList = audio.audioService.getPlaylist();
			// A non-empty service copy of this playlist wins over ours; an empty or null one is
			// replaced by ours, and another screen's playlist is left alone.
			if (serviceList != null && serviceList.size() != 0) {
				// Take over the service's playlist when it is this same playlist
				if (audio.playlist.matches(serviceList)) {
					// Adopts the service's list and points the adapter at it so the rows show the
					// same items.
					audio.playlist = serviceList;
					audio.audioService.updatePlaylist();
					audio.audioService.setAutoResume(Audio74341.isAutoResume());
					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
			} else {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.updatePlaylist();
				audio.audioService.setAutoResume(Audio74341.isAutoResume());
			}

			// A pending autoplay starts track 0 now that the service holds the playlist.
			if (audio.autoPlayPending) {
				audio.playFirstTrack();
				audio.clearAutoPlayPending();
			}
		}

		audio.updateModeIcons();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		audio.isServiceBound = false;
	}
}
