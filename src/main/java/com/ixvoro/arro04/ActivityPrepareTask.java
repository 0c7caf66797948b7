package com.ixvoro.arro04;

final class ActivityPrepareTask implements Runnable {
	final Audio74343 activity;
	final AudioItem item;
	final PlaybackResult result;
	
	ActivityPrepareTask(Audio74343 b, AudioItem i, PlaybackResult r) {
		activity = b;
		item = i;
		result = r;
	}
	
	/**
	 * Closes dialog 3, then fills and shows track info from the result. Afterwards it passes the
	 * item's key to access$4100.
	 */
	public final void run() {
		activity.removeDialog(3);
		Audio74343.access$3200(activity, item, result);
		Audio74343.access$4600(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Audio74343.access$4100(activity, item.getUri());
	}
}
