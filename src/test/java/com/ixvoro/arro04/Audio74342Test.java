/*
 * Binds the inherited ScreenTestBase tests to screen id "74342" via super.
 */
package com.ixvoro.arro04;

/** The shared screen tests, run on Audio74342. */
public class Audio74342Test extends ScreenTestBase {
    public Audio74342Test() {
        super("74342");
    }
}
