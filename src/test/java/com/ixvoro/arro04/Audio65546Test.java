/*
 * Binds the inherited ScreenTestBase tests to screen id "65546" via super.
 */
package com.ixvoro.arro04;

/** The shared screen tests, run on Audio65546. */
public class Audio65546Test extends ScreenTestBase {
    public Audio65546Test() {
        super("65546");
    }
}
