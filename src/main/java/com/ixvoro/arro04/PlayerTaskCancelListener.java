/*
 * Cancel callback for dialog 3. It stops the running info task and clears trackInfoTask and
 * pendingItem, so the next request starts from nothing.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

/**
 * Cancels the info task, interrupting it if it is running, and removes dialog 3.
 */
final class PlayerTaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio74335 activity;

    PlayerTaskCancelListener(final Audio74335 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // All of this, including removing dialog 3, happens only when a task is set.
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            // Clearing it makes a repeated cancel find no task and do nothing.
            this.activity.trackInfoTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(3);
        }
    }
}
