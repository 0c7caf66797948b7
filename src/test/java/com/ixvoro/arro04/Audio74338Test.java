/*
 * Binds the inherited ScreenTestBase tests to screen id "74338" via super.
 */
package com.ixvoro.arro04;

/** The shared screen tests, run on Audio74338. */
public class Audio74338Test extends ScreenTestBase {
    public Audio74338Test() {
        super("74338");
    }
}
