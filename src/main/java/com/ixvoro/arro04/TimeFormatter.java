/*
 * Static helper that turns a millisecond count into a minutes:seconds label.
 */
package com.ixvoro.arro04;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Formats milliseconds as M:SS, e.g. 0 gives "0:00" and 754000 gives "12:34". */
    public static String format(int millis) {
        // Integer division truncates, so 999 ms gives 0 seconds.
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        // Minutes never wrap into hours: 3600000 gives "60:00".
        seconds = seconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
