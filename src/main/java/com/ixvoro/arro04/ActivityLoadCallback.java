package com.ixvoro.arro04;

final class ActivityLoadCallback implements MetadataListener {
	final Audio74342 activity;
	final AudioItem item;
	
	ActivityLoadCallback(Audio74342 b, AudioItem i) {
		activity = b;
		item = i;
	}
	
	/**
	 * Closes dialog 3 and shows track info. Title and URL always come from the item; null metadata
	 * leaves artist, album and year empty.
	 */
	public final void onMetadata(TrackMetadata trackInfo) {
		activity.removeDialog(3);
		Audio74342.access$5000(activity);
		activity.trackInfoTitle = item.getTitle();
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoAlbum = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoUrl = item.getUrl();
		Audio74342.access$4600(activity);
		activity.showingTrackInfo = true;
		Audio74342.access$5300(activity);
		activity.showDialog(2);
	}
}
