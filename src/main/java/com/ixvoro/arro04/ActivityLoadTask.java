package com.ixvoro.arro04;

final class ActivityLoadTask implements Runnable {

	final Audio74342 activity;
	final AudioItem item;
	
	ActivityLoadTask(Audio74342 b, AudioItem i) {
		activity = b;
		item = i;
	}
	
	/**
	 * Shows track info carrying only the title and URL; artist, album, year and the Shoutcast
	 * field are cleared.
	 */
	public final void run() {
		activity.removeDialog(3);
		Audio74342.access$5000(activity);
		Audio74342.access$5300(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoUrl = item.getUrl();
		Audio74342.access$4600(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
