package com.ixvoro.arro04;

/**
 * Track loading callback for Audio74339.
 */
final class TrackCallbackA implements PlaybackListener {
	final Audio74339 audio;
	final AudioItem item;

	TrackCallbackA(Audio74339 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onResult(PlaybackResult result) {
		audio.postTrackInfo(item, result);
	}

	@Override
	public void onError(String url, int code) {
		String msg = "onError: " + code + " for: " + url;

		// Only codes -3 and -1 record the failing URL in lastFailedUrl; any other code leaves it
		// unchanged.
		switch (code) {
			case -3:
			case -1:
				audio.lastFailedUrl = url;
				break;
		}
	}
}
