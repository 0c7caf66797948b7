package com.ixvoro.arro04;

final class ActivityLoadTask implements Runnable {

	final Audio74342 activity;
	final AudioItem item;
	
	ActivityLoadTask(Audio74342 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Shows track info carrying only the title and description; artist, album, year and the
	 * Shoutcast field are cleared.
	 */
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
