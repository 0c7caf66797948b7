/*
 * Cancel callback for the info dialog. A button press does not cancel a dialog, which is why
 * PlayerDialogClickListener resets the same flag.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the info dialog is cancelled, so the flag matches the screen.
 */
final class PlayerDialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio74335 activity;

    PlayerDialogCancelListener(final Audio74335 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
