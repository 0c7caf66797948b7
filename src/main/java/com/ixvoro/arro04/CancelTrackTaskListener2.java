package com.ixvoro.arro04;

import android.content.DialogInterface;

/**
 * Listener that cancels the current AsyncTask when the track
 * progress dialog is cancelled.
 */
final class CancelTrackTaskListener2 implements DialogInterface.OnCancelListener {
    final Audio65546 activity;

    CancelTrackTaskListener2(Audio65546 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no current task the cancel does nothing, not even removing dialog 3.
        if (activity.currentTask != null) {
            // true also interrupts the running background thread.
            activity.currentTask.cancel(true);

            activity.currentTask = null;

            activity.pendingItem = null;

            activity.removeDialog(3);
        }
    }
}
