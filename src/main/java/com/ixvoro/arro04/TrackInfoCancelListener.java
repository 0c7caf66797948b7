/*
 * Cancel listener that marks an Audio74338 screen as no longer showing track info.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    /**
     * Screen whose showingTrackInfo flag this listener resets.
     */
    final Audio74338 activity;

    TrackInfoCancelListener(Audio74338 audio74338) {
        activity = audio74338;
    }

    /**
     * Cancelling the track info dialog clears the track-info-showing flag.
     */
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
