/*
 * Wraps a startActivity call in a Runnable, holding the activity and the intent until run is
 * called.
 */
package com.ixvoro.arro04;

import android.app.Activity;
import android.content.Intent;

/** Starts the intent's activity from the given activity. */
final class IntentTask implements Runnable {

    private final Activity activity;
    private final Intent intent;

    IntentTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Throws ActivityNotFoundException when no activity matches the intent.
        activity.startActivity(intent);
    }
}
