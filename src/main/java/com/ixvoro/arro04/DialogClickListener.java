/*
 * Clears the activity's showingTrackInfo flag when any button of a dialog it is attached to is
 * pressed, whatever the which value.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio74333 activity;

    DialogClickListener(final Audio74333 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.activity.showingTrackInfo = false;
    }
}
