/*
 * Static forwarder: each screen calls the matching method from its own lifecycle callback, and the
 * helper passes on the activity, or nothing, to AudioPlaybackManager.
 */
package com.ixvoro.arro04;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Receives every screen's lifecycle calls and forwards them to the ad networks held by
 * AudioPlaybackManager.
 */
public final class LifecycleHelper {

    private LifecycleHelper() {
    }

    /** Called at the end of onCreate; contentLayout may be null. */
    public static void onCreate(Activity activity, LinearLayout contentLayout) {
        // Only the activity reaches dispatchCreate, so a null contentLayout has no effect.
        AudioPlaybackManager.dispatchCreate(activity);
    }

    public static void onStart(Activity activity) {
        // Start and stop pass no activity; they only run the manager's ready and loaded checks.
        AudioPlaybackManager.checkNetworksReady();
    }

    public static void onResume(Activity activity) {
        AudioPlaybackManager.dispatchResume(activity);
    }

    public static void onPause(Activity activity) {
        AudioPlaybackManager.dispatchPause(activity);
    }

    public static void onStop(Activity activity) {
        AudioPlaybackManager.checkNetworksLoaded();
    }

    public static void onDestroy(Activity activity) {
        // Clears the manager's callbacks when any screen is destroyed.
        AudioPlaybackManager.clearCallbacks();
    }

    /** The ad networks have no restart step. */
    public static void onRestart() {
    }

    /** The ad networks have no back step. */
    public static void onBackPressed(Activity activity) {
    }
}
