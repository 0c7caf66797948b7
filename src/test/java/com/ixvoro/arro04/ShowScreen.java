/*
 * Prints the state of one screen so it can be inspected by hand. The screen name comes from the
 * "screen" system property. Its "Audio" prefix is stripped to build the ScreenTestBase host. The
 * list and the playback state are printed once after opening, then again after next, pause and
 * play are clicked in turn.
 */
package com.ixvoro.arro04;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one screen under Robolectric, with its services running, and prints what it shows:
 * {@code mvn -B test -Dtest=ShowScreen -Dscreen=Audio74333}. Not named like a test, so a plain
 * {@code mvn test} leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        String name = System.getProperty("screen", "Audio74333");
        // replace removes every "Audio", so "Audio74333" becomes "74333". The empty braces create
        // an anonymous subclass to instantiate the host.
        ScreenTestBase host = new ScreenTestBase(name.replace("Audio", "")) { };
        // Services are started before open so that the screen has them running when it appears, as
        // the class comment describes.
        host.startServices();
        host.open();
        System.out.println("== " + name + ": " + host.screen.getTitle());
        print(host);
        System.out.println("-- press next (selects and plays the first track), then pause, then play");
        host.click(R.id.next);
        host.click(R.id.pause);
        host.click(R.id.play);
        print(host);
    }

    private static void print(ScreenTestBase host) {
        for (int i = 0; i < host.screen.getListView().getCount(); i++) {
            // The row whose index equals markedRow() is prefixed with ">"; all other rows are
            // indented to line up.
            System.out.println((i == host.markedRow() ? " > " : "   ") + host.rowTitle(i).getText());
        }
        // The button is reported as "play" whenever the play view is shown, and as "pause"
        // otherwise.
        System.out.println("   now playing: '" + host.text(R.id.track_title) + "'  time "
                + host.text(R.id.time_current) + " / " + host.text(R.id.time_total) + "  player "
                + host.audio.getPlayerState() + "  button " + (host.shown(R.id.play) ? "play" : "pause"));
    }
}
