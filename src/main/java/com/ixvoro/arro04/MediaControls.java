/*
 * Repeating timer on the main looper: the repeater runs the blink task and reposts itself, while
 * start and stop add or remove it.
 */
package com.ixvoro.arro04;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the current-time view while the player is paused: runs the screen's blink task (which
 * flips the view's visibility) every BLINK_INTERVAL ms on the main thread until stopBlinking.
 * The callers make the view visible again themselves.
 */
final class MediaControls {

    private static final long BLINK_INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blinkTask;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // The first run happens at once on start, then every 500 ms, always on the main thread
            // whatever thread started it.
            blinkTask.run();
            handler.postDelayed(this, BLINK_INTERVAL);
        }
    };

    MediaControls(Runnable blinkTask) {
        this.blinkTask = blinkTask;
    }

    /** Restarts the blinking; a second call does not run two timers. */
    void startBlinking() {
        // Removing first keeps a single self-reposting chain.
        handler.removeCallbacks(repeater);
        handler.post(repeater);
    }

    void stopBlinking() {
        // Leaves the view in whatever phase the last run set.
        handler.removeCallbacks(repeater);
    }
}
