/*
 * Binds the inherited ScreenTestBase tests to screen id "74341" via super.
 */
package com.ixvoro.arro04;

/** The shared screen tests, run on Audio74341. */
public class Audio74341Test extends ScreenTestBase {
    public Audio74341Test() {
        super("74341");
    }
}
