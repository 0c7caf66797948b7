/*
 * Clears the activity's showingTrackInfo flag when a dialog it is attached to is cancelled, for
 * example by the back key.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio74333 activity;

    DialogCancelListener(final Audio74333 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
