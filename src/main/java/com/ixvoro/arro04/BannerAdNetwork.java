/*
 * Meets the AdNetwork contract with refusals: every hook answers false, or 0 for priority, and
 * never touches the activity, views or request. Callers that go by the return values therefore
 * never show anything from it.
 */
package com.ixvoro.arro04;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for a banner ad service, which this build does not include: it never delivers an ad
 * (unavailable, every show and load returns false, priority 0).
 */
public final class BannerAdNetwork extends AdNetwork {

    public BannerAdNetwork() {
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean showAd(Activity activity, View dialogView) {
        return false;
    }

    @Override
    public final boolean loadAdInto(Activity activity, ViewGroup adContainer, AdRequest adRequest) {
        // adContainer is left untouched, so it stays as the caller laid it out.
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}
