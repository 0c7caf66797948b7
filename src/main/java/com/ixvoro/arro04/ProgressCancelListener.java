/*
 * Acts as the cancel listener for dialog 3 in Audio74343. If an info task is still set, it is
 * interrupted, and the activity's pending item, task reference and dialog are cleared.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {

    final Audio74343 activity;

    ProgressCancelListener(Audio74343 audio74343) {
        activity = audio74343;
    }

    public final void onCancel(DialogInterface dialog) {
        // Cleanup runs only while an info task exists; it is cancelled with interruption before
        // dialog 3 closes.
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            // With infoTask cleared, a repeated cancel skips this block.
            activity.infoTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
