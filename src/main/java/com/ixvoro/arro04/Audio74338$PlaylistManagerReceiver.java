/*
 * Handles results from Audio74338_PlaylistManager for the Audio74338 screen. When a playlist has
 * been loaded or expanded, it takes the manager's current playlist, reapplies the saved repeat and
 * shuffle modes, and tries to hand the playlist to the audio service with the current track and
 * player state carried over. It then rebinds the list and mode icons. A failed load starts an
 * expansion instead, and an expansion error hides the progress wheel. The loaded branch also saves
 * the playlist, refreshes the seek bar and restarts blinking for a paused playlist, while the
 * expanded branch hides the progress indicator even when no playlist came back.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74338$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio74338 activity;

    public Audio74338$PlaylistManagerReceiver(Audio74338 audio74338) {
        super();
        activity = audio74338;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // See if the player has no playlist or is playing this playlist.
                boolean updateService = (
                    (activity.audioService != null)
                    &&
                    ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist))
                );

            // updateService above is computed against the old activity.playlist, before it is
            // replaced below.
            RepeatMode currentRepeatMode = activity.getRepeatMode();
            PlaylistMode currentPlaylistMode = activity.getShuffleMode();

            // This object reference may differ from activity.playlist.
            Playlist currentPlaylist = Audio74338_PlaylistManager.getCurrentPlaylist();

            // Attach the loaded playlist to the adapter.
            if (currentPlaylist != null) {
                activity.playlist = currentPlaylist;
                // The modes were read from the preferences before the swap and are written back
                // here, so the user's last choice wins over whatever modes the loaded object
                // carries.
                activity.playlist.setRepeatMode(currentRepeatMode);
                activity.playlist.setPlaylistMode(currentPlaylistMode);
                // break attach skips attaching when the service plays a different playlist. The
                // list is still rebound below.
                attach: {
                    // This block repeats the logic of Audio74338.syncServicePlaylist: when the
                    // service holds a different object that matches this playlist, the current
                    // index is copied over, or found by item and then by URI, before the service
                    // is switched to currentPlaylist.
                    if ((activity.audioService != null) && (currentPlaylist != null)) {
                        {
                            Playlist servicePlaylist = activity.audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.checkState();
                                // When isSameAs reports the service's playlist as the same one,
                                // index repair is skipped and only the player state is copied.
                                if (!servicePlaylist.isSameAs(activity.playlist)) {
                                    // See if the player is playing this playlist, or a different one.
                                    if (!servicePlaylist.matches(currentPlaylist)) {
                                        // The player is playing a different playlist. Don't try to attach.
                                        break attach;
                                    } else {
                                        int currentTrack;
                                        // Fix up the track pointer.
                                        currentTrack = servicePlaylist.getCurrentIndex();

                                        // The service's own index is used only if its item is the
                                        // track the service reports as current; -1 or a mismatch
                                        // starts a search. Example: the service index is 4 but the
                                        // current item now sits at position 2 of the reloaded
                                        // list, so indexOf gives 2.
                                        if ((currentTrack == -1)
                                            ||
                                            !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())) {
                                            // Find the track that the player is playing.
                                            AudioItem audioItem = activity.audioService.getCurrentItem();
                                            if (audioItem != null) {
                                                currentTrack = currentPlaylist.indexOf(audioItem);
                                                if (currentTrack == -1) {
                                                    // indexOfUri is the fallback when indexOf finds no
                                                    // equal item.
                                                    currentTrack = currentPlaylist.indexOfUri(audioItem.getUri());
                                                }
                                            } else {
                                                currentTrack = -1;
                                            }
                                        }
                                        // An index still -1 or out of range leaves
                                        // currentPlaylist's own index unchanged.
                                        if (currentPlaylist.isValidIndex(currentTrack)) {
                                            currentPlaylist.setCurrentIndex(currentTrack);
                                        }
                                    }
                                }
                                // The reloaded playlist takes the service's player state, which
                                // savePreferences later writes out.
                                currentPlaylist.setPlayerState(activity.audioService.getPlayerState());
                            }
                        }
                        // Reached when the service has no playlist or one that matches; break
                        // attach jumps past these two calls.
                        activity.audioService.setPlaylist(currentPlaylist);
                        activity.audioService.updatePlaylist();
                    }
                }
                
                // Rebinding also restores the saved scroll position and can start track 0 when
                // autoPlayPending is set.
                Audio74338.bindListAdapter(activity, activity.getListView());
                Audio74338.updateModeIcons(activity);
                // savePlaylist publishes activity.playlist as the manager's current playlist and
                // starts a SAVE request.
                activity.savePlaylist();

                // updateService was computed against the previous playlist, so the handoff also
                // happens when the service was playing the old object; when attach already ran,
                // the same calls are simply made again.
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }

                // Redraws the seek bar now that isPlayingThisPlaylist compares against the new
                // playlist.
                activity.refreshSeekBar();
                // Restarts blinkTimer when this playlist was left paused.
                if ((activity.audioService != null) && activity.isPlayingThisPlaylist() && (activity.audioService.getPlayerState() == PlayerState.Paused)) {
                    if (activity.blinkTimer != null) {
                        activity.blinkTimer.startBlinking();
                    }
                }
            }
        } else if ("com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no stored playlist was loaded, the playlist is built again from the resource
            // arrays by expandPlaylist, whose result arrives here as PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        } else if ("com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // See if the player has no playlist or is playing this playlist.
            boolean updateService = (
                (activity.audioService != null)
                &&
                ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist))
            );

            RepeatMode currentRepeatMode = activity.getRepeatMode();
            PlaylistMode currentPlaylistMode = activity.getShuffleMode();

            // This object reference may differ from activity.playlist.
            Playlist currentPlaylist = Audio74338_PlaylistManager.getCurrentPlaylist();

            // Attach the expanded playlist to the adapter.
            if (currentPlaylist != null) {
                // Same handoff as the loaded branch, but nothing is saved here; expandPlaylist
                // already asks the manager to save after expanding.
                activity.playlist = currentPlaylist;
                activity.playlist.setRepeatMode(currentRepeatMode);
                activity.playlist.setPlaylistMode(currentPlaylistMode);
                attach: {
                    if ((activity.audioService != null) && (currentPlaylist != null)) {
                        {
                            Playlist servicePlaylist = activity.audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.checkState();
                                if (!servicePlaylist.isSameAs(activity.playlist)) {
                                    // See if the player is playing this playlist, or a different one.
                                    if (!servicePlaylist.matches(currentPlaylist)) {
                                        // The player is playing a different playlist. Don't try to attach.
                                        break attach;
                                    } else {
                                        int currentTrack;
                                        // Fix up the track pointer.
                                        currentTrack = servicePlaylist.getCurrentIndex();

                                        if ((currentTrack == -1)
                                            ||
                                            !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())) {
                                            // Find the track that the player is playing.
                                            AudioItem audioItem = activity.audioService.getCurrentItem();
                                            if (audioItem != null) {
                                                currentTrack = currentPlaylist.indexOf(audioItem);
                                                if (currentTrack == -1) {
                                                    currentTrack = currentPlaylist.indexOfUri(audioItem.getUri());
                                                }
                                            } else {
                                                currentTrack = -1;
                                            }
                                        }
                                        if (currentPlaylist.isValidIndex(currentTrack)) {
                                            currentPlaylist.setCurrentIndex(currentTrack);
                                        }
                                    }
                                }
                                currentPlaylist.setPlayerState(activity.audioService.getPlayerState());
                            }
                        }
                        activity.audioService.setPlaylist(currentPlaylist);
                        activity.audioService.updatePlaylist();
                    }
                }
                
                Audio74338.bindListAdapter(activity, activity.getListView());
                Audio74338.updateModeIcons(activity);

                // As in the loaded branch, the service is switched when it had no playlist or
                // played one matching the old playlist.
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }
            }

            // Turn off the progress indicator.
            activity.hideProgressIndicator();
        } else if ("com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do here...
        } else if ("com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing STATUS extra ignores the error; a name that isn't a PlaylistStatus makes
            // valueOf throw.
            String status = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS");
            if (status != null) {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    // Only an expansion failure needs handling, because expansion is what shows
                    // the progress wheel.
                    case ERROR_EXPANDING: {
                        // Turn off the progress indicator.
                        activity.hideProgressIndicator();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
