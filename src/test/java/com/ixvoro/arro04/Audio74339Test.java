/*
 * Binds the inherited ScreenTestBase tests to screen id "74339" via super.
 */
package com.ixvoro.arro04;

/** The shared screen tests, run on Audio74339. */
public class Audio74339Test extends ScreenTestBase {
    public Audio74339Test() {
        super("74339");
    }
}
