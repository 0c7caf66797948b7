/*
 * Base type for ad providers. Subclasses report whether they are available and how they rank, and
 * try to show or load an ad, returning success as a boolean; the two fields link a network into a
 * fallback chain.
 */
package com.ixvoro.arro04;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Base of the ad networks; the lifecycle calls do nothing unless a network needs them. */
public abstract class AdNetwork {

    AdFallbackListener fallbackListener;
    boolean isFallback;

    void onCreate(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }

    protected abstract boolean isAvailable();

    protected abstract boolean showAd(Activity activity, View dialogView);

    public abstract boolean loadAdInto(Activity activity, ViewGroup adContainer, AdRequest adRequest);

    protected abstract int getPriority();
}
