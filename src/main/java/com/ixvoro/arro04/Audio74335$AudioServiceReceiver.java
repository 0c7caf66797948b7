/*
 * Turns audio service broadcasts into updates of the owning activity's controls: the play and
 * pause buttons, the seek bar, the time display and the title line. Every action first has to pass
 * isPlayingThisPlaylist, so a broadcast about some other playlist changes nothing on this screen.
 * STATE_CHANGED sets the buttons, the blink and the seek bar, then redraws every list row.
 * POSITION_CHANGED moves the seek bar and the time text, while NOW_PLAYING_TEXT_CHANGED and ERROR
 * rewrite the title. The receiver works only through the activity's package-visible fields and
 * methods, and the activity registers it in onStart and removes it in onStop.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Follows playback broadcasts from the audio service. All of them are ignored unless the service
 * plays this activity's playlist.
 */
public class Audio74335$AudioServiceReceiver extends BroadcastReceiver {
    
    /**
     * The activity whose fields and views this receiver changes. It is fixed at construction, so
     * broadcasts always reach the instance that registered the receiver.
     */
    final Audio74335 activity;

	public Audio74335$AudioServiceReceiver(Audio74335 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // A null action matches none of the equals checks below, so such an intent falls through
	    // every branch and does nothing.
	    String action = intent.getAction();
	
	    // Checked before any extra is read. If the service plays another playlist, or if either
	    // the service or the playlist is missing, the whole broadcast is dropped.
	    if (activity.isPlayingThisPlaylist()) {
		    if ("com.ixvoro.arro04.broadcast.STATE_CHANGED".equals(action)) {
		        String state = intent.getStringExtra("com.ixvoro.arro04.extra.STATE"); 
		        intent.getIntExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
		        				
		        // The STATE extra must name a PlayerState constant; valueOf throws for a null or
		        // unknown name.
		        switch (PlayerState.valueOf(state)) {
		            // Preparing means the new track has no position yet. The seek bar and the time
		            // text go back to zero, and the pause button shows at once instead of waiting
		            // for Playing.
		            case Preparing:
		                // Update title to the now playing text
		                if (activity.audioService != null) {
		                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
		                }
		                activity.updatePlayPauseButtons(true);
		                // Ends any blink left over from a Paused state, so the time text stays
		                // visible while the next track loads.
		                activity.stopTimeBlink();
		                if (activity.seekBar != null) {
		                    activity.seekBar.setProgress(0);
		                }  
		                activity.setCurrentTime("0:00");
		                break;
		            case Stopped:
		                // Unlike the Preparing branch, resetSeekBar looks the seek bar up again
		                // when onStop has dropped it, so the reset is not lost.
		                activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();
		                // A stopped player clears the title, unless it already shows the no_track
		                // text.
		                if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
		                	activity.setTrackTitle("");
		                }		                
		                break;
		            case Playing:
		                // updatePlaybackUi refills the position and the duration and posts
		                // progressUpdater again, so polling of the position restarts every time
		                // playback resumes.
		                activity.updatePlaybackUi();
		                activity.updatePlayPauseButtons(true);
		                activity.stopTimeBlink();
		                break;
		            // Play shows again and the time text starts to blink. The Preparing, Stopped
		            // and Playing branches stop the blink again with stopTimeBlink.
		            case Paused:                        
		                activity.updatePlayPauseButtons(false);
		                activity.startTimeBlink();
		                break;
		            // Any other PlayerState only leads to the row redraw below.
		            default:
		                break;
		        }
		        
		        // Refresh list rows after a state change
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                // The rows are redrawn after every state, not only after the states handled above.
                // The adapter stays null until refreshList first installs one, and until then
                // nothing is redrawn.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }		        
	        } else if ("com.ixvoro.arro04.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null between onStop and the next updatePlaybackUi, so positions that
                // arrive then are dropped.
                if (activity.seekBar != null) {
                    // The value is read in the same unit as the seek bar maximum, which
                    // updatePlaybackUi takes from getDuration. A missing extra reads as 0, which
                    // moves the bar to the start.
                    int value = intent.getIntExtra("com.ixvoro.arro04.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(value);
                    activity.setCurrentTime(TimeFormatter.format(value));
                }
	        } else if ("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String text = intent.getStringExtra("com.ixvoro.arro04.extra.NOW_PLAYING_TEXT");
        		// Empty text becomes the no_track text. Non-empty text that arrives while stopped
        		// is blanked, unless the title already shows no_track.
        		if (text == null || text.length() == 0) {
        			text = activity.getString(R.string.no_track);
        		} else if (activity.audioService != null &&
        				activity.audioService.getPlayerState() == PlayerState.Stopped &&
        				activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
        			// Ignore, leave blank
        			text = "";
        		}

        		// setTrackTitle also stores the text in statusText, so later no_track checks
        		// compare against this new title.
        		activity.setTrackTitle(text);	        	
	        } else if ("com.ixvoro.arro04.broadcast.TRACK_CHANGED".equals(action)) {
	            // No UI update needed
	        } else if ("com.ixvoro.arro04.broadcast.ERROR".equals(action)) {
	            // Show error message as title
	            String error = intent.getStringExtra("com.ixvoro.arro04.extra.ERROR_MESSAGE");
	            // A broadcast without a message leaves the current title in place.
	            if (error != null) {
                    activity.setTrackTitle(error);			            	
	            }
	        }
	    }
	}

}
