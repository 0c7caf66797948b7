/*
 * Ad network that declines every request: it is unavailable and returns false from showAd and
 * loadAdInto.
 */
package com.ixvoro.arro04;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class StubAdNetwork extends AdNetwork {


	public StubAdNetwork() {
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
		return false;
	}


	/**
	 * loadNextFallbackNetwork passes this priority to ViewUtils.findChildView to locate the ad's
	 * view.
	 */
	@Override
	protected final int getPriority() {
		return 0;
	}
}
