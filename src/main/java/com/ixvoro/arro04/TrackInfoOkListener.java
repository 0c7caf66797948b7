/*
 * Button listener for the Audio74338 track info dialog that resets the screen's showingTrackInfo
 * flag.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Audio74338 activity;

    TrackInfoOkListener(Audio74338 audio74338) {
        activity = audio74338;
    }

    /**
     * The OK button clears the track-info-showing flag, as cancelling does.
     */
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so every button of the dialog clears the flag.
        activity.showingTrackInfo = false;
    }
}
