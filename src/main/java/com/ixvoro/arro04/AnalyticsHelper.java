/*
 * Static, non-instantiable holder of the analytics start-up hook, which does nothing.
 */
package com.ixvoro.arro04;

public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    /** The app collects no analytics (the About dialog hides its notice), so there is nothing to start. */
    public static void initialize() {
    }
}
