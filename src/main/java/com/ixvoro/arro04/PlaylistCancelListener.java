/*
 * Holds an Audio74343 and, as a dialog cancel listener, writes false into its showingTrackInfo
 * field; it keeps no other state.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

final class PlaylistCancelListener implements DialogInterface.OnCancelListener {

    final Audio74343 activity;

    PlaylistCancelListener(Audio74343 audio74343) {
        activity = audio74343;
    }

    /**
     * Cancelling the track info dialog clears the track-info-showing flag.
     */
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
