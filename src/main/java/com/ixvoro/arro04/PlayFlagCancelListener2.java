package com.ixvoro.arro04;

import android.content.DialogInterface;

/**
 * Listener that resets showingTrackInfo when the track info dialog
 * is cancelled.
 */
final class PlayFlagCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio65546 activity;

    PlayFlagCancelListener2(Audio65546 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This covers cancelling the dialog. PlayFlagClickListener2 covers its buttons, so both
        // paths clear the flag.
        activity.showingTrackInfo = false;
    }
}
