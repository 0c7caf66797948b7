/*
 * Closes dialog 3, clears the load task and pending item, and fills the track info fields from the
 * item alone, with artist, album, year and shoutcast blank, then shows dialog 2.
 */
package com.ixvoro.arro04;

/**
 * Shows the track info dialog of Audio74341 with only the item's own data.
 */
final class ShowTrackInfoTaskB implements Runnable {
	final Audio74341 audio;
	final AudioItem item;

	ShowTrackInfoTaskB(Audio74341 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.clearLoadTask();
		audio.clearPendingItem();
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		// Every field is set before showDialog(2), and showingTrackInfo stays true until a cancel
		// or click listener clears it.
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
