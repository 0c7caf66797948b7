/*
 * Binds the inherited ScreenTestBase tests to screen id "74343" via super.
 */
package com.ixvoro.arro04;

/** The shared screen tests, run on Audio74343. */
public class Audio74343Test extends ScreenTestBase {
    public Audio74343Test() {
        super("74343");
    }
}
