package com.ixvoro.arro04;

final class ActivityItemCallback implements PlaybackListener {
	final Audio74342 activity;
	final AudioItem item;
	
	ActivityItemCallback(Audio74342 b, AudioItem i) {
		activity = b;
		item = i;
	}
	
	/**
	 * Forwards the result together with the item this callback was created for.
	 */
	public final void onResult(PlaybackResult result) { activity.showTrackInfo(item, result); }
	
	public final void onError(String url, int reason) {
		String message = "onError: " + reason + " for: " + url;
		// Only reasons -1 and -3 record the URL in lastFailedUrl; every other reason is ignored.
		switch(reason) {
		case -1: // fall through
		case -3:
			activity.lastFailedUrl = url;
			break;
		}
	}
}
