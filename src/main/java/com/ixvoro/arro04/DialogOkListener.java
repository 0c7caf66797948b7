/*
 * Click listener that marks Audio74343 as no longer showing track info; the dialog and button
 * arguments are ignored.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {

    final Audio74343 activity;

    DialogOkListener(Audio74343 audio74343) {
        activity = audio74343;
    }

    /**
     * Closing the track info dialog with OK clears the track-info-showing flag, as cancelling does.
     */
    public final void onClick(DialogInterface dialog, int which) {
        // Only the flag changes; the dialog button dismisses the dialog on its own.
        activity.showingTrackInfo = false;
    }
}
