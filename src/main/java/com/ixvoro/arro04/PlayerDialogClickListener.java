/*
 * Button callback that pairs with PlayerDialogCancelListener, so the info dialog resets
 * showingTrackInfo whether it is closed by a button or cancelled.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

/**
 * Any button on the info dialog clears showingTrackInfo. Which button was pressed is ignored.
 */
final class PlayerDialogClickListener implements DialogInterface.OnClickListener {
    final Audio74335 activity;

    PlayerDialogClickListener(final Audio74335 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.activity.showingTrackInfo = false;
    }
}
