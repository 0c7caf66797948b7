/*
 * Binds the inherited ScreenTestBase tests to screen id "65545" via super.
 */
package com.ixvoro.arro04;

/** The shared screen tests, run on Audio65545. */
public class Audio65545Test extends ScreenTestBase {
    public Audio65545Test() {
        super("65545");
    }
}
