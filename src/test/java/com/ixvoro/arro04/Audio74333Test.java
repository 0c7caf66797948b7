/*
 * Binds the inherited ScreenTestBase tests to screen id "74333" via super.
 */
package com.ixvoro.arro04;

/** The shared screen tests, run on Audio74333. */
public class Audio74333Test extends ScreenTestBase {
    public Audio74333Test() {
        super("74333");
    }
}
