/*
 * Contract through which ad networks restart or advance the chain of fallback networks for an ad
 * container.
 */
package com.ixvoro.arro04;

import android.app.Activity;
import android.view.View;

/** Told by a network that could not show an ad, so the next network of the chain is tried. */
public interface AdFallbackListener {

    void resetFallbackIndex();

    void loadNextFallbackNetwork(Activity activity, View adContainer);
}
