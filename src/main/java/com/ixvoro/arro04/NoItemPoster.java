/*
 * Main-thread step for Audio74336 when no track info is available; it changes no fields of the
 * activity.
 */
package com.ixvoro.arro04;

import android.widget.Toast;

/**
 * Closes Audio74336's progress dialog and reports that track info couldn't be fetched.
 */
final class NoItemPoster implements Runnable {
    final Audio74336 activity;

    NoItemPoster(final Audio74336 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The long toast appears after the dialog is gone.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
