/*
 * Scrolls the given view vertically to the activity's saved trackInfoScrollY, keeping the
 * horizontal offset at 0.
 */
package com.ixvoro.arro04;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
	final Audio74342 activity;
	final ScrollView scrollView;
	
	ScrollRunnable2(Audio74342 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
