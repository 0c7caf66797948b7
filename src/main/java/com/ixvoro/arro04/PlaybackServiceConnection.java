package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {

   final Audio65545 audioPlayer;


    PlaybackServiceConnection(Audio65545 audioPlayer) {
        this.audioPlayer = audioPlayer;
    }


    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder holding an AudioService, or this cast throws.
        this.audioPlayer.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.audioPlayer.serviceBound = true;
        this.audioPlayer.updateSeekBar();

        Audio65545.isDebugLogging();

        // Show the paused state when the service is paused
        if (this.audioPlayer.audioService.getPlayerState() == PlayerState.Paused) {
            this.audioPlayer.startTimeBlink();
        }

        // Check if this is the same queue as what we have running.
        if ((this.audioPlayer.playlist != null) && (this.audioPlayer.audioService != null)) {

            Playlist svcPlaylist = this.audioPlayer.audioService.getPlaylist();

            // An empty service queue takes this screen's playlist, which is then prepared and
            // given the current settings.
            if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                // service queue is empty — push our queue into the service
                this.audioPlayer.audioService.setPlaylist(this.audioPlayer.playlist);
                this.audioPlayer.audioService.updatePlaylist();
                this.audioPlayer.audioService.setAutoResume(Audio65545.isAutoResume());
            } else {
                // service has a queue — adopt it when it holds the same playlist
                if (this.audioPlayer.playlist.matches(svcPlaylist)) {
                    this.audioPlayer.playlist = svcPlaylist;
                    this.audioPlayer.audioService.updatePlaylist();
                    this.audioPlayer.audioService.setAutoResume(Audio65545.isAutoResume());

                    Audio65545.isAutoResume();

                    PlaylistAdapter adapter = (PlaylistAdapter) this.audioPlayer.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
            }

            Audio65545.isAutoResume();

            // Apply the pending state if one is waiting
            if (this.audioPlayer.autoPlayPending) {
                this.audioPlayer.playTrack(0);
                this.audioPlayer.autoPlayPending = false;
            }
        }

        // Runs last so the views reflect the reconciled state, even when there is no local
        // playlist.
        this.audioPlayer.updateIndicators();
    }


    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        this.audioPlayer.serviceBound = false;
    }
}
