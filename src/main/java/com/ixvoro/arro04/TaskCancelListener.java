/*
 * On dialog cancel, cancels the running track-info task with interruption allowed, clears the task
 * and pending item, and removes dialog 3. With no task it does nothing.
 */
package com.ixvoro.arro04;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio74333 activity;

    TaskCancelListener(final Audio74333 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            this.activity.trackInfoTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(3);
        }
    }
}
