package com.ixvoro.arro04;

import android.widget.Toast;

/**
 * Task that shows an error toast when track info cannot be loaded.
 */
final class TrackInfoErrorNotifyTask implements Runnable {
    final Audio65546 activity;

    TrackInfoErrorNotifyTask(Audio65546 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Dialog 3 is removed first so it does not stay open behind the long error toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
