package com.ixvoro.arro04;

import android.content.DialogInterface;

/**
 * Listener that resets showingTrackInfo when the track info dialog
 * is cancelled.
 */
final class PlayFlagCancelListener implements DialogInterface.OnCancelListener {
    final Audio65545 activity;

    PlayFlagCancelListener(Audio65545 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This covers cancelling the dialog. PlayFlagClickListener covers its buttons, so both
        // paths clear the flag.
        activity.showingTrackInfo = false;
    }
}
