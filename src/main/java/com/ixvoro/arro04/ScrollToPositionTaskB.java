/*
 * Scrolls the given ScrollView vertically to audio.scrollPosition, keeping x at 0.
 */
package com.ixvoro.arro04;

import android.widget.ScrollView;

/**
 * Restores the saved scroll position.
 */
final class ScrollToPositionTaskB implements Runnable {
	final Audio74341 audio;
	final ScrollView scrollView;

	ScrollToPositionTaskB(Audio74341 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// scrollPosition is read when the task runs, not when it is built.
		scrollView.scrollTo(0, audio.scrollPosition);
	}
}
