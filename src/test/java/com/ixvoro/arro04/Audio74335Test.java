/*
 * Binds the inherited ScreenTestBase tests to screen id "74335" via super.
 */
package com.ixvoro.arro04;

/** The shared screen tests, run on Audio74335. */
public class Audio74335Test extends ScreenTestBase {
    public Audio74335Test() {
        super("74335");
    }
}
