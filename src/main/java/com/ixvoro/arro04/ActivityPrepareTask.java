package com.ixvoro.arro04;

final class ActivityPrepareTask implements Runnable {
	final Audio74343 activity;
	final AudioItem item;
	final PlaybackResult result;
	
	ActivityPrepareTask(Audio74343 activity, AudioItem item, PlaybackResult result) {
		this.activity = activity;
		this.item = item;
		this.result = result;
	}
	
	/**
	 * Closes dialog 3, then fills and shows track info from the result. Afterwards it checks the
	 * item's URI with differsFromFailedUrl; the result is not used.
	 */
	public final void run() {
		activity.removeDialog(3);
		activity.setStreamTrackInfo(item, result);
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		activity.differsFromFailedUrl(item.getUri());
	}
}
