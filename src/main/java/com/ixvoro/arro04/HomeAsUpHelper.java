package com.ixvoro.arro04;

import android.app.Activity;

/**
 * Decides whether an Activity should use home as up; the result is computed once.
 */
public final class HomeAsUpHelper {

	private boolean homeAsUp;
	private boolean homeAsUpChecked;

	/** Returns true unless the home mode is "none" and the activity has no parent activity name. */
	public boolean shouldUseHomeAsUp(Activity activity, String homeMode) {
		// Only the first call computes the result; later calls return it even if activity or
		// homeMode differ.
		if (!homeAsUpChecked) {
			homeAsUp = !"none".equals(homeMode)
					|| ActionBarHelper.getParentActivityName(activity) != null;
			homeAsUpChecked = true;
		}
		return homeAsUp;
	}
}
