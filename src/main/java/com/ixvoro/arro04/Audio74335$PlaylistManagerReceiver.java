/*
 * Reacts to the playlist manager's results for the owning activity. LOADED and EXPANDED both take
 * the playlist from the manager's static handover, apply the stored repeat and shuffle modes
 * again, pass the playlist to the audio service and refresh the list and the indicators. LOADED
 * also saves the playlist and redraws the playback controls. NOT_LOADED falls back to expansion,
 * and the EXPANDED reply to that expansion takes down the spinner that expandPlaylist showed. An
 * ERROR naming ERROR_EXPANDING also takes the spinner down, so a failed expansion does not leave
 * it spinning.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcast messages from playlist manager service.
 */
public class Audio74335$PlaylistManagerReceiver extends BroadcastReceiver {

	/**
	 * The activity whose playlist, service link and views get replaced. It is set once by the
	 * constructor.
	 */
	final Audio74335 activity;
    
    public Audio74335$PlaylistManagerReceiver(Audio74335 activity) {
		super();
		this.activity = activity;
	}

    /**
     * Installs loaded or expanded playlists and starts expansion when none could be loaded. It
     * hides the spinner after expansion or after an expansion error.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// If audio service is playing this playlist, then play the this copy instead.
            boolean updateService = activity.audioService != null && 
            		(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            
        	// updateService was taken from the old playlist before it is replaced below. A
        	// service with no playlist also counts.
        	RepeatMode repeatMode = activity.getRepeatMode();
        	// Both modes are read from the stored preferences and not from the incoming playlist,
        	// so a loaded file never overrides the mode the user last chose.
        	PlaylistMode playlistMode = activity.getPlaylistMode();
            
            // The manager hands over the playlist through a static field, not through the intent.
            Playlist playlist = Audio74335_PlaylistManager.getCurrentPlaylist();
            
            if (playlist != null) {
            	// The field is replaced before syncServicePlaylist runs. That method compares the
            	// service's playlist with this field through isSameAs, so it already sees the new
            	// list.
            	activity.playlist = playlist;

            	activity.playlist.setRepeatMode(repeatMode);
            	
            	activity.playlist.setPlaylistMode(playlistMode);
            	
            	// When the service plays a matching list, this copies the service's current track
            	// and player state into the new list before handing the list over.
            	activity.syncServicePlaylist(activity.playlist);
            	
            	activity.refreshList(activity.getListView());
            	activity.updateIndicators();
                // A loaded playlist is saved again at once. Expanded playlists are saved by the
                // manager itself.
                activity.savePlaylist();
                
                // updateService was computed against the old list, so a service that played the
                // old list, or had none, is switched to the new copy and told to update.
                if (updateService) {
                	activity.audioService.setPlaylist(activity.playlist);
                	activity.audioService.updatePlaylist();	            	
                }
                
                // The seek bar and the buttons are recomputed against the new list. Whether
                // playback counts as this playlist's now depends on the new list matching the
                // service's list.
                activity.updatePlaybackUi();
                
                // A paused service brings back the blinking time display.
                if (activity.audioService != null && activity.isPlayingThisPlaylist() &&
                        activity.audioService.getPlayerState() == PlayerState.Paused) {
                    activity.startTimeBlink();
                }
            }

        } else if ("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved copy could be loaded, so the playlist is rebuilt by expansion.
            activity.expandPlaylist();
        } else if ("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))  
        {
        	// If audio service is playing this playlist, then play the this copy instead.
            boolean updateService = activity.audioService != null && 
            		(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));

            // Repeats the PLAYLIST_LOADED steps, except that there is no savePlaylist, no
            // updatePlaybackUi and no restore of the paused blink.
            RepeatMode repeatMode = activity.getRepeatMode();
            
        	PlaylistMode playlistMode = activity.getPlaylistMode();
        
        	Playlist playlist = Audio74335_PlaylistManager.getCurrentPlaylist();
            
	        if (playlist != null) {
	        	activity.playlist = playlist;

	        	activity.playlist.setRepeatMode(repeatMode);
            	
            	activity.playlist.setPlaylistMode(playlistMode);
	            
	            activity.syncServicePlaylist(activity.playlist);
	            
	            activity.refreshList(activity.getListView());
	            activity.updateIndicators();
	            
	            if (updateService) {
	            	activity.audioService.setPlaylist(activity.playlist);
	            	activity.audioService.updatePlaylist();	            	
	            }
	        }        
	        // Runs even when no playlist came back, so the spinner does not stay.
	        activity.hideProgressAction();
        } else if ("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do
        } else if ("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = 
                intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS");
            // A missing STATUS extra is skipped instead of being passed to valueOf, which throws
            // on a null name.
            if (statusName != null) {
                // The STATUS extra must name a PlaylistStatus. Only ERROR_EXPANDING is acted on.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                
                switch (status) {
                    case ERROR_EXPANDING: 
                        activity.hideProgressAction();
                        break;
                    default: 
                        // Do nothing
                        break;
                }            
            }
        }
    }

}
