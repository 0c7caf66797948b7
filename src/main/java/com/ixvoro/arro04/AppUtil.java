/*
 * Static, non-instantiable holder of the per-screen start-up hook, which does nothing.
 */
package com.ixvoro.arro04;

import android.app.Activity;

public final class AppUtil {

    private AppUtil() {
    }

    /** Called by every screen after LifecycleHelper.onCreate; the app has nothing to set up here. */
    public static void initialize(Activity activity) {
    }
}
