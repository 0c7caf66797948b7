/*
 * Applies the results that Audio74341_PlaylistManager broadcasts to an Audio74341 screen. A loaded
 * or expanded playlist is read from the manager's static current playlist, given the repeat and
 * shuffle modes stored in preferences, synced to the service, and shown in the list with updated
 * mode icons. A load also saves the playlist back and restarts the time blink if the service is
 * paused on it, while an expansion ends by hiding the refresh progress. A NOT_LOADED result starts
 * an expansion instead, and of the failure results only an ERROR whose status is ERROR_EXPANDING
 * changes the screen.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio74341$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio74341 activity;

    public Audio74341$PlaylistManagerReceiver(Audio74341 activity) {
            this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.ixvoro.arro04.Audio74341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService;
                // Decided before activity.playlist is replaced, since it compares the service's
                // playlist with the old one: true when the service has none or holds the one this
                // screen was showing, false when there is no service or it plays another playlist.
                if(this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }

                // The modes come from shared preferences, so the user's latest shuffle and repeat
                // choice overrides whatever the loaded file carried.
                RepeatMode repeatMode = this.activity.getRepeatMode();
                PlaylistMode playlistMode = this.activity.getPlaylistMode();
                Playlist loaded = Audio74341_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the screen and the service as they were.
                if(loaded != null) {
                    this.activity.playlist = loaded;
                    this.activity.playlist.setRepeatMode(repeatMode);
                    this.activity.playlist.setPlaylistMode(playlistMode);
                    this.activity.syncServicePlaylist(this.activity.playlist);
                    this.activity.refreshList(this.activity.getListView());
                    this.activity.updateModeIcons();
                    // Writing the playlist back stores the reapplied modes in
                    // Audio74341_playlist.json.
                    this.activity.savePlaylist();
                    // With updateService set, the service receives the new playlist here as well
                    // and is told to update.
                    if(updateService) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.updatePlaylist();
                    }

                    this.activity.updateSeekBar();
                    // Restarts the time blinking when the service is paused on this screen's
                    // playlist.
                    if(this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getPlayerState() == PlayerState.Paused) {
                        if(this.activity.blinkTimer != null) {
                            this.activity.blinkTimer.startBlinking();
                        }
                    }
                }
            } else if("com.ixvoro.arro04.Audio74341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved playlist the tracks are built from the resource arrays by an
                // expansion, whose result is expected as PLAYLIST_EXPANDED.
                this.activity.expandPlaylist();
            } else if("com.ixvoro.arro04.Audio74341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                if(this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }

                RepeatMode repeatMode = this.activity.getRepeatMode();
                PlaylistMode playlistMode = this.activity.getPlaylistMode();
                Playlist expanded = Audio74341_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    this.activity.playlist = expanded;
                    this.activity.playlist.setRepeatMode(repeatMode);
                    this.activity.playlist.setPlaylistMode(playlistMode);
                    this.activity.syncServicePlaylist(this.activity.playlist);
                    this.activity.refreshList(this.activity.getListView());
                    this.activity.updateModeIcons();
                    if(updateService) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.updatePlaylist();
                    }

                }

                // Progress is hidden even when the manager had no playlist, so the spinner does
                // not outlive the expansion.
                this.activity.hideRefreshProgress();
            } else if(!"com.ixvoro.arro04.Audio74341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixvoro.arro04.Audio74341.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws;
                    // statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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
