package com.ixvoro.arro04;

/**
 * Shows the track info of a loaded stream.
 */
final class PlayTrackTaskA implements Runnable {
	final Audio74341 audio;
	final AudioItem item;
	final PlaybackResult track;

	PlayTrackTaskA(Audio74341 audio, AudioItem item, PlaybackResult track) {
		this.audio = audio;
		this.item = item;
		this.track = track;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.applyStreamInfo(item, track);
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The URI is compared with lastFailedUrl only after dialog 2 is shown; the result is not used.
		audio.differsFromFailedUrl(item.getUri());
	}
}
