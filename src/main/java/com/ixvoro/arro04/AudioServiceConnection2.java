package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the activity to the audio service and reconciles their playlists once the binder
 * arrives.
 */
final class AudioServiceConnection2 implements ServiceConnection {
    final Audio74333 activity;

    AudioServiceConnection2(final Audio74333 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        // The binder is cast to ServiceBinder, so this works only with a service in the same
        // process.
        this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.activity.serviceBound = true;
        this.activity.updatePlaybackUi();
        Audio74333.isDebugLogging();
        // A service found paused starts the time blinking here, before the playlists are compared.
        if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
            this.activity.startTimeBlink();
        }

        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // Adopt the service's playlist when it matches ours
                if (this.activity.playlist.matches(servicePlaylist)) {
                    // Reached only on a match; a non-matching service playlist leaves both sides
                    // as they were. After this, activity and service hold the same Playlist
                    // object.
                    this.activity.playlist = servicePlaylist;
                    this.activity.audioService.updatePlaylist();
                    this.activity.audioService.setAutoResume(Audio74333.isAutoResume());
                    Audio74333.isAutoResume();
                    PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // The service has nothing queued: hand it our playlist
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.updatePlaylist();
                this.activity.audioService.setAutoResume(Audio74333.isAutoResume());
            }

            Audio74333.isAutoResume();
            if (this.activity.autoPlayPending) {
                // Track 0 starts, then the one-shot autoplay flag is cleared.
                this.activity.playTrack(0);
                this.activity.autoPlayPending = false;
            }
        }

        // Runs whether or not either playlist was present.
        this.activity.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // Only the flag is cleared; audioService keeps its reference.
        this.activity.serviceBound = false;
    }
}
