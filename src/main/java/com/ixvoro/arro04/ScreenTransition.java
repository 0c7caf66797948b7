/*
 * Both methods are no-op hooks. prepare does nothing, and start runs the task on the caller's
 * thread before returning; the activity argument is never read.
 */
package com.ixvoro.arro04;

import android.app.Activity;

/**
 * Runs a screen change; the app shows no transition of its own, so prepare has nothing to do and
 * start runs the task at once.
 */
public final class ScreenTransition {

    private ScreenTransition() {
    }

    public static void prepare() {
    }

    public static void start(Activity activity, Runnable task) {
        task.run();
    }
}
