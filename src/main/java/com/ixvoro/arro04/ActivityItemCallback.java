package com.ixvoro.arro04;

final class ActivityItemCallback implements PlaybackListener {
	final Audio74342 activity;
	final AudioItem item;
	
	ActivityItemCallback(Audio74342 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Forwards the result together with the item this callback was created for.
	 */
	public final void onResult(PlaybackResult result) { activity.showTrackInfo(item, result); }
	
	public final void onError(String url, int reason) {
		// Only an unreachable or malformed page records the URL in lastFailedUrl.
		switch(reason) {
		case MetadataTask.ERROR_UNREACHABLE: // fall through
		case MetadataTask.ERROR_MALFORMED:
			activity.lastFailedUrl = url;
			break;
		}
	}
}
