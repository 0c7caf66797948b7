package com.ixvoro.arro04;

final class ActivityLoadCallback implements MetadataListener {
	final Audio74342 activity;
	final AudioItem item;
	
	ActivityLoadCallback(Audio74342 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Closes dialog 3 and shows track info. Title and description always come from the item; null
	 * metadata leaves artist, album and year empty.
	 */
	public final void onMetadataLoaded(TrackMetadata trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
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
		activity.trackInfoDescription = item.getDescription();
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}
}
