package com.ixvoro.arro04;

/**
 * Track loading callback for Audio74341.
 */
final class TrackCallbackB implements PlaybackListener {
	final Audio74341 audio;
	final AudioItem item;

	TrackCallbackB(Audio74341 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onResult(PlaybackResult result) {
		audio.postTrackInfo(item, result);
	}

	@Override
	public void onError(String url, int code) {
		// Only a malformed or unreachable page records the failing URL in lastFailedUrl; any other
		// code leaves it unchanged.
		switch (code) {
			case MetadataTask.ERROR_MALFORMED:
			case MetadataTask.ERROR_UNREACHABLE:
				audio.lastFailedUrl = url;
				break;
		}
	}
}
