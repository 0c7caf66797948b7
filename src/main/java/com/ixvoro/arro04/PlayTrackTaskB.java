package com.ixvoro.arro04;

/**
 * Shows the track info of a loaded stream track.
 */
final class PlayTrackTaskB implements Runnable {
	final Audio74342 audio;
	final AudioItem item;
	final PlaybackResult track;

	PlayTrackTaskB(Audio74342 audio, AudioItem item, PlaybackResult track) {
		this.audio = audio;
		this.item = item;
		this.track = track;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.setTrackInfo(item, track);
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The result of the check is not used.
		audio.differsFromFailedUrl(item.getUri());
	}
}
