/*
 * A Runnable bound to an Audio74343 for the case where no track info can be shown; it changes no
 * fields of that screen.
 */
package com.ixvoro.arro04;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {

    final Audio74343 activity;

    NoItemRunnable(Audio74343 audio74343) {
        activity = audio74343;
    }

    /**
     * Closes dialog 3 and reports that track info could not be fetched.
     */
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
