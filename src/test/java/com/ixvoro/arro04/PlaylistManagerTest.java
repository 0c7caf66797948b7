/*
 * Runs once for each screen id and drives that screen's playlist manager through an expansion and
 * then a reload. The parameters method feeds each id into the constructor. The one test first
 * expects the expanded-then-saved events and a file on disk. It then rebuilds the expected
 * "file|title|description|ASSET" lines from the screen's resource arrays. Finally it clears the
 * manager's playlist, loads it back, and checks that the reloaded copy is a new object with the
 * same folder, tracks and status.
 */
package com.ixvoro.arro04;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** The job of each of the ten managers: EXPAND from its screen's arrays and save, then LOAD it back. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The pattern puts the id into each run's label, so a failure for id 74333 reads as
     * Audio74333_PlaylistManager.
     */
    @Parameters(name = "Audio{0}_PlaylistManager")
    public static List<Object[]> managers() {
        List<Object[]> ids = new ArrayList<Object[]>();
        // Each id is wrapped in a one-element array because the runner passes a row's elements to
        // the constructor as its arguments.
        for(int id : new int[] {65545, 65546, 74333, 74335, 74336, 74338, 74339, 74341, 74342, 74343}) {
            ids.add(new Object[] {id});
        }
        return ids;
    }

    private final int id;

    public PlaylistManagerTest(int id) {
        this.id = id;
    }

    @Test
    public void expandSavesThePlaylistAndLoadBringsItBack() throws Exception {
        PlaylistManagerDriver manager = new PlaylistManagerDriver(id);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.run(manager.expand()));
        assertTrue(manager.file().exists());
        Playlist expanded = manager.getCurrentPlaylist();
        Resources resources = manager.app.getResources();
        String[] files = resources.getStringArray(manager.array("files"));
        String[] titles = resources.getStringArray(manager.array("titles"));
        String[] descriptions = resources.getStringArray(manager.array("descriptions"));
        List<String> expected = new ArrayList<String>();
        // The three arrays are read by the same index, so each screen's titles and descriptions
        // must be at least as long as its files, or this loop throws.
        for(int i = 0; i < files.length; i++) {
            expected.add(files[i] + "|" + titles[i] + "|" + descriptions[i] + "|ASSET");
        }
        assertEquals(expected, PlaylistManagerDriver.tracks(expanded));

        // Clearing the playlist before the load forces a new object to be built, which
        // assertNotSame below relies on.
        manager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), manager.run(manager.load(86400000L)));
        Playlist loaded = manager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals("Audio" + id, loaded.getFolder());
        assertEquals(expected, PlaylistManagerDriver.tracks(loaded));
        assertEquals(PlaylistStatus.FRESH, manager.status("readStatus"));
    }
}
