/*
 * Runnable posted with its screen. removeDialog drops dialog 3 together with its saved state, so
 * the next showDialog(3) builds it anew.
 */
package com.ixvoro.arro04;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info couldn't be fetched.
 */
final class PlayerUnableToGetInfoRunnable implements Runnable {
    final Audio74335 activity;

    PlayerUnableToGetInfoRunnable(final Audio74335 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
