package com.ixvoro.arro04;

/**
 * Metadata callback that fills in and shows the track info dialog of Audio74341.
 */
final class TrackInfoCallbackB implements MetadataListener {
	final Audio74341 audio;
	final AudioItem item;

	TrackInfoCallbackB(Audio74341 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackMetadata info) {
		audio.removeDialog(3);
		audio.clearLoadTask();
		audio.trackInfoTitle = item.getTitle();
		// A null metadata result still shows the dialog, with artist, album and year empty.
		if (info != null) {
			audio.trackInfoArtist = info.getArtist();
			audio.trackInfoAlbum = info.getAlbum();
			audio.trackInfoYear = info.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingItem();

		// All fields are set and resetTrackInfoScroll has run before dialog 2 is shown.
		audio.showDialog(2);
	}
}
