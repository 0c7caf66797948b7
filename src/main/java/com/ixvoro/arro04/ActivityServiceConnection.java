/*
 * On connect, stores the playback service, refreshes the seek bar and starts the time blink if
 * playback is paused, then reconciles playlists. If the service holds a non-empty playlist
 * matching the activity's, the activity and its adapter adopt the service's copy. If the service
 * holds none, the activity's playlist is handed to it. A pending autoplay then starts track 0 and
 * the indicators are refreshed. Disconnect only clears serviceBound.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ActivityServiceConnection implements ServiceConnection {
	
	final Audio74342 activity;
	
	ActivityServiceConnection(Audio74342 audio74342) {
		activity = audio74342;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioService, or the casts throw.
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio74342.isDebugLogging();
        
        if (activity.audioService.getPlayerState() == PlayerState.Paused) {
        	activity.startBlinking();
        }
        if (activity.playlist != null && activity.audioService != null) {
	        Playlist servicePlaylist = activity.audioService.getPlaylist();
	        if (servicePlaylist != null && servicePlaylist.size() != 0) {
		        // A non-empty service playlist that does not match is left in place, and the
		        // activity keeps its own.
		        if (activity.playlist.matches(servicePlaylist)) {
		        	activity.playlist = servicePlaylist;
		        	activity.audioService.updatePlaylist();
		        	activity.audioService.setAutoResume(Audio74342.isAutoResume());
		            Audio74342.isAutoResume();
		            PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
		            if (adapter != null) {
		            	adapter.setPlaylist(servicePlaylist);
		            }
		        }
	        } else {
	        	// A null or empty service playlist is replaced by the activity's playlist, and the
	        	// service's playlist update and auto-resume setting follow.
	        	activity.audioService.setPlaylist(activity.playlist);
	        	activity.audioService.updatePlaylist();
	        	activity.audioService.setAutoResume(Audio74342.isAutoResume());
	        }
	        Audio74342.isAutoResume();
	        // Autoplay runs only after the playlist is settled on both sides.
	        if (activity.autoPlayPending) {
	        	activity.playTrack(0);
	        	activity.autoPlayPending = false;
	        }
        }
        activity.updateIndicators();
    }

    public final void onServiceDisconnected(ComponentName name) {
    	activity.serviceBound = false;
    }
}
