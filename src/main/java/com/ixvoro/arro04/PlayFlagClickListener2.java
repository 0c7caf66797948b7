package com.ixvoro.arro04;

import android.content.DialogInterface;

/**
 * Listener that resets showingTrackInfo when a button of the track info
 * dialog is clicked.
 */
final class PlayFlagClickListener2 implements DialogInterface.OnClickListener {
    final Audio65546 activity;

    PlayFlagClickListener2(Audio65546 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button clears the flag. The value of which is ignored.
        activity.showingTrackInfo = false;
    }
}
