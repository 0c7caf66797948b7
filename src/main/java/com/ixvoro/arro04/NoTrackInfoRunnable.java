/*
 * A Runnable for Audio74338 with the same effect as the other no-info runnables: it only closes
 * dialog 3 and shows a toast.
 */
package com.ixvoro.arro04;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {

    final Audio74338 activity;

    NoTrackInfoRunnable(Audio74338 audio74338) {
        activity = audio74338;
    }

    /**
     * Closes dialog 3 and reports that there was no track to show info for.
     */
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
