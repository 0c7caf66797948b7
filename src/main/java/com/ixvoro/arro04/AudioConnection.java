/*
 * Binds Audio74338 to AudioService and writes the result straight into the activity's fields:
 * audioService, bound and, through adoption, playlist. On connect it stores the service and
 * refreshes the seek bar and blinking, then reconciles the two playlists. After that it starts any
 * pending autoplay and redraws the mode icons. Disconnecting clears only the bound flag.
 */
package com.ixvoro.arro04;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioConnection implements ServiceConnection {

    /**
     * The activity whose fields this connection updates.
     */
    final Audio74338 activity;

    AudioConnection(Audio74338 audio74338) {
        activity = audio74338;
    }

    /**
     * Stores the bound playback service, then reconciles its playlist with the one this activity
     * holds.
     */
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast only works when the service runs in this process and returns a ServiceBinder.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.bound = true;
        activity.refreshSeekBar();
        Audio74338.isDebugLogging();

        // A service found paused starts the time blinking before the playlists are compared.
        if (activity.audioService.getPlayerState() == PlayerState.Paused) {
            Audio74338.startTimeBlink(activity);
        }
        if ((activity.playlist != null) && (activity.audioService != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                // A matching non-empty service playlist replaces the local one, so both refer to
                // the same object.
                if (activity.playlist.matches(servicePlaylist)) {
                    activity.playlist = servicePlaylist;
                    activity.audioService.updatePlaylist();
                    activity.audioService.setAutoResume(Audio74338.isAutoResume());
                    // The adapter is swapped to the same shared playlist, so its rows follow the
                    // state the service writes into it.
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // An absent or empty service playlist is replaced by this activity's playlist.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.updatePlaylist();
                activity.audioService.setAutoResume(Audio74338.isAutoResume());
            }
            Audio74338.isAutoResume();
            // Autoplay is reached only when the activity has a playlist, after reconciliation, and
            // the flag is cleared so it fires once per request.
            if (activity.autoPlayPending) {
                Audio74338.playFirstTrack(activity);
                Audio74338.clearAutoPlayPending(activity);
            }
        }
        // Runs whether or not either playlist was present.
        Audio74338.updateModeIcons(activity);
    }

    public final void onServiceDisconnected(ComponentName name) {
        // The audioService reference is kept; only the flag is cleared.
        activity.bound = false;
    }
}
