/*
 * Binds the inherited ScreenTestBase tests to screen id "74336" via super.
 */
package com.ixvoro.arro04;

/** The shared screen tests, run on Audio74336. */
public class Audio74336Test extends ScreenTestBase {
    public Audio74336Test() {
        super("74336");
    }
}
