/*
 * Cancel listener for dialog 3 on Audio74338 that stops the running info task and clears the
 * screen's pending item.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

    final Audio74338 activity;

    TrackInfoProgressCancelListener(Audio74338 audio74338) {
        activity = audio74338;
    }

    public final void onCancel(DialogInterface dialog) {
        // Cleanup runs only while an info task exists; it is cancelled with interruption before
        // dialog 3 closes.
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            // Clearing the task and item after the cancel leaves no pending info request behind.
            Audio74338.clearInfoTask(activity);
            Audio74338.clearPendingItem(activity);
            activity.removeDialog(3);
        }
    }
}
