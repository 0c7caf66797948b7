/*
 * Checks Playlist and AudioItem behaviour apart from any screen. One test builds every screen's
 * playlist from its resource arrays and opens each of its asset tracks. The other tests use the
 * small in-memory helper to pin down several behaviours. These cover stepping with next and
 * previous under each repeat mode, shuffling, the three comparison methods, and an AudioItem's
 * parcel round trip.
 */
package com.ixvoro.arro04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same ids the manager test uses, kept as strings because they are joined into resource
     * and class names.
     */
    private static final String[] SCREENS = {
        "65545", "65546", "74333", "74335", "74336", "74338", "74339", "74341", "74342", "74343"
    };

    /**
     * Every track is a FILE whose title is "T " plus its uri and whose other text fields are
     * empty; for uris "a" and "b" the titles are "T a" and "T b". The id is passed as both builder
     * arguments.
     */
    private static Playlist playlist(String id, PlaylistMode mode, RepeatMode repeat, String... uris) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for(String uri : uris) {
            items.add(new AudioItem(uri, "T " + uri, "", "", "", "", TrackType.FILE));
        }
        return new PlaylistBuilder(id, id).setTracks(items).setPlaylistMode(mode).setRepeatMode(repeat).build();
    }

    @Test
    public void everyScreenBuildsItsPlaylistFromItsResourceArrays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        for(String id : SCREENS) {
            // getIdentifier gives 0 for an array that does not exist, and getStringArray(0)
            // further down then throws, so a misnamed array fails the test.
            int files = res.getIdentifier("Audio" + id + "_track_files", "array", pkg);
            int titles = res.getIdentifier("Audio" + id + "_track_titles", "array", pkg);
            int descriptions = res.getIdentifier("Audio" + id + "_track_descriptions", "array", pkg);
            int types = res.getIdentifier("Audio" + id + "_track_types", "array", pkg);
            // Every screen must report its playlist as not expandable, because the chain below is
            // the branch taken in that case; the id in the message names the failing screen.
            assertFalse(id, Playlist.isExpandable(context, types, files));
            // The chain every screen runs in onCreate when its playlist is not expandable.
            Playlist playlist = new PlaylistBuilder(context).setName("Audio" + id + "/playlist_478678_503402_" + id)
                    .setTracks(context, files, titles, descriptions, types).setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(PlaylistMode.SHUFFLE).setRepeatMode(RepeatMode.ALL_TRACKS)
                    .setOwnerClassName("com.ixvoro.arro04.Audio" + id).build();
            String[] uris = res.getStringArray(files);
            assertEquals(id, uris.length, playlist.size());
            assertEquals("Audio" + id, playlist.getFolder());
            // A newly built playlist has no current track (-1) and starts stopped, whatever its
            // modes.
            assertEquals(-1, playlist.getCurrentIndex());
            assertEquals(PlayerState.Stopped, playlist.getPlayerState());
            assertEquals(PlaylistMode.SHUFFLE, playlist.getPlaylistMode());
            assertEquals(RepeatMode.ALL_TRACKS, playlist.getRepeatMode());
            for(int i = 0; i < uris.length; i++) {
                AudioItem item = playlist.getItem(i);
                assertEquals(uris[i], item.getUri());
                assertEquals(res.getStringArray(titles)[i], item.getTitle());
                assertEquals(res.getStringArray(descriptions)[i], item.getDescription());
                // Asset tracks must count as local and never cacheable; they are opened relative
                // to the playlist folder, giving "Audio<id>/<uri>".
                assertTrue(item.isAsset() && item.getTrackType().isLocal() && !item.isCacheable());
                // The way the screens open an asset track.
                AssetFileDescriptor afd = context.getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
                assertTrue(afd.getLength() > 0);
                afd.close();
            }
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        for(RepeatMode repeat : RepeatMode.values()) {
            Playlist p = playlist("p", PlaylistMode.SEQUENTIAL, repeat, "a", "b", "c");
            p.next(AdvanceReason.MANUAL);
            assertEquals(0, p.getCurrentIndex());
            p.next(AdvanceReason.MANUAL);
            p.next(AdvanceReason.MANUAL);
            assertEquals(2, p.getCurrentIndex());
            p.next(AdvanceReason.MANUAL);
            assertEquals(repeat.name(), repeat == RepeatMode.ALL_TRACKS ? 0 : 2, p.getCurrentIndex());
            p.setCurrentIndex(0);
            p.previous();
            assertEquals(repeat.name(), repeat == RepeatMode.ALL_TRACKS ? 2 : 0, p.getCurrentIndex());
        }
        // With no current track, previous goes to the last track even with repeat off: -1 becomes
        // 2.
        Playlist fresh = playlist("p", PlaylistMode.SEQUENTIAL, RepeatMode.OFF, "a", "b", "c");
        fresh.previous();
        assertEquals(2, fresh.getCurrentIndex());
        // An empty list stays at -1 whatever the stepping, and its current item is null rather
        // than a placeholder.
        Playlist empty = playlist("e", PlaylistMode.SEQUENTIAL, RepeatMode.ALL_TRACKS);
        empty.next(AdvanceReason.MANUAL);
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
        assertNull(empty.getCurrentItem());
    }

    @Test
    public void shuffleKeepsIndicesAndStepsThroughEveryTrackFromTheCurrentOne() {
        // Starting from c at index 2, shuffle keeps the current track first and leaves every
        // item's index unchanged, so the play order changes but not the list.
        Playlist p = playlist("p", PlaylistMode.SEQUENTIAL, RepeatMode.OFF, "a", "b", "c", "d", "e");
        p.setCurrentIndex(2);
        p.setPlaylistMode(PlaylistMode.SHUFFLE);
        p.shuffle();
        assertEquals("c", p.getCurrentItem().getUri());
        Set<Integer> seen = new HashSet<Integer>(Arrays.asList(2));
        for(int i = 0; i < 4; i++) {
            p.next(AdvanceReason.MANUAL);
            seen.add(p.getCurrentIndex());
        }
        // seen already holds 2, so a size of 5 means the four nexts reached each of the other four
        // indices exactly once.
        assertEquals(5, seen.size());
        int last = p.getCurrentIndex();
        // At the end of the shuffled order with repeat OFF, next stays on the last track.
        p.next(AdvanceReason.MANUAL);
        assertEquals(last, p.getCurrentIndex());
        for(int i = 0; i < 4; i++) {
            p.previous();
        }
        assertEquals(2, p.getCurrentIndex());
        // Under ALL_TRACKS, previous from the first shuffled track wraps to the last one, and next
        // wraps back to index 2.
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        p.previous();
        assertEquals(last, p.getCurrentIndex());
        p.next(AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        // The items still read a to e by index, which shows that shuffling reorders play and not
        // storage.
        for(int i = 0; i < 5; i++) {
            assertEquals(String.valueOf((char) ('a' + i)), p.getUri(i));
        }

        // A list switched to SHUFFLE without shuffle() (as the receivers do) still visits every track.
        Playlist loaded = playlist("q", PlaylistMode.SEQUENTIAL, RepeatMode.OFF, "a", "b", "c");
        loaded.setPlaylistMode(PlaylistMode.SHUFFLE);
        Set<Integer> visited = new HashSet<Integer>();
        for(int i = 0; i < 3; i++) {
            // Three nexts must reach three distinct indices even though shuffle() was never
            // called.
            loaded.next(AdvanceReason.MANUAL);
            visited.add(loaded.getCurrentIndex());
        }
        assertEquals(3, visited.size());
    }

    @Test
    public void theThreeComparisons() {
        Playlist mine = playlist("Audio74341/list", PlaylistMode.SEQUENTIAL, RepeatMode.OFF, "a", "b");
        Playlist reloaded = playlist("Audio74341/list", PlaylistMode.SEQUENTIAL, RepeatMode.OFF, "a", "b");
        Playlist expanded = playlist("Audio74341/list", PlaylistMode.SEQUENTIAL, RepeatMode.OFF, "x");
        Playlist other = playlist("Audio74342/list", PlaylistMode.SEQUENTIAL, RepeatMode.OFF, "a", "b");

        assertTrue(mine.isSameAs(mine));
        assertFalse(mine.isSameAs(reloaded));

        assertTrue(mine.matches(reloaded));
        assertTrue(mine.matches(expanded));
        assertFalse(mine.matches(other));
        assertFalse(mine.matches(null));

        assertTrue(mine.hasSameOrder(reloaded));
        assertFalse(mine.hasSameOrder(expanded));
        // With "b" current, the shuffled order starts with it: b, a against a, b.
        reloaded.setCurrentIndex(1);
        reloaded.setPlaylistMode(PlaylistMode.SHUFFLE);
        reloaded.shuffle();
        assertFalse(mine.hasSameOrder(reloaded));
        assertTrue(reloaded.hasSameOrder(reloaded));

        // The index carry of syncServicePlaylist: the same track in another object, never the empty item.
        assertTrue(AudioItem.isSameTrack(mine.getItem(0), reloaded.getItem(0)));
        // indexOfUri finds b at 1 in the reshuffled list because indices are kept. indexOf gives
        // -1 for an "a" held by another object, so it does not go by uri.
        assertEquals(1, reloaded.indexOfUri(mine.getItem(1).getUri()));
        assertEquals(-1, mine.indexOf(reloaded.getItem(0)));
        assertFalse(AudioItem.isSameTrack(AudioItem.empty(), AudioItem.empty()));
        assertFalse(AudioItem.isSameTrack(null, mine.getItem(0)));
    }

    @Test
    public void audioItemSurvivesAParcelRoundTrip() {
        // The stream item has every text field filled, so the round trip below checks each one.
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "Title", "Description", "Artist", "Album", "1999",
                TrackType.STREAM);
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class name and setDataPosition(0) rewinds before the read.
        // The class loader lets readParcelable find AudioItem. recycle returns the parcel to
        // Android's pool.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertNotSame(item, copy);
        assertEquals(Arrays.asList("http://127.0.0.1/a.mp3", "Title", "Description", "Artist", "Album", "1999"),
                Arrays.asList(copy.getUri(), copy.getTitle(), copy.getDescription(), copy.getArtist(),
                        copy.getAlbum(), copy.getYear()));
        // A STREAM track counts as a live stream, shares its uri and is never cacheable, and the
        // copy must keep all three.
        assertTrue(copy.getTrackType().isLiveStream() && copy.shouldShareUri() && !copy.isCacheable());
        assertTrue(item.isSameTrack(copy));
    }
}
