package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio65546 activity;

    AudioServiceConnection(Audio65546 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Assigned before updateSeekBar, so that call runs with the service already set.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();

        Audio65546.isDebugLogging();
        // A service found paused starts the time blink as soon as the activity binds.
        if (activity.audioService.getPlayerState() == PlayerState.Paused) {
            activity.startTimeBlink();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A non-empty service playlist wins, and the activity adopts it when it matches. An
            // empty or missing one is replaced by the activity's playlist.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (activity.playlist.matches(servicePlaylist)) {
                    activity.playlist = servicePlaylist;
                    activity.audioService.updatePlaylist();
                    activity.audioService.setAutoResume(Audio65546.isAutoResume());
                    Audio65546.isAutoResume();
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.updatePlaylist();
                activity.audioService.setAutoResume(Audio65546.isAutoResume());
            }

            Audio65546.isAutoResume();
            // The first track is played and the pending flag cleared only when autoplay is
            // pending and a playlist exists.
            if (activity.autoPlayPending) {
                activity.playTrack(0);
                activity.autoPlayPending = false;
            }
        }

        // Runs whether or not a playlist exists.
        activity.updateIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        activity.serviceBound = false;
    }
}
