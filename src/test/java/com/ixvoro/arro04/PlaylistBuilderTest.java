/*
 * Tests PlaylistBuilder's expansion of remote playlists against a local HttpServer. The server
 * holds an M3U, a PLS, a slow M3U that keeps its connection open until released, and 404 for every
 * other path. The first test follows the manager's EXPAND chain: a skeleton's modes, the tracks
 * kept so far, and four parallel arrays of URLs, titles, descriptions and types. It checks the
 * order and fields of the expanded tracks. The second test checks that build() returns null when
 * no entry expands, or when cancel() arrives during a fetch.
 */
package com.ixvoro.arro04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {

    private HttpServer server;
    private String base;
    /**
     * Counted down when the slow handler has received its request, so the test knows a fetch is in
     * flight.
     */
    private final CountDownLatch slowEntered = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The first entry is live (length -1) with an absolute URL. The second has a length and a
        // relative path, which expansion resolves against the playlist's location to base +
        // "/music/song2.mp3". The header tags give the artist and album.
        serve("/radio.m3u", "#EXTM3U\n#PLAYLIST:Radio\n#EXTART:Ann\n#EXTALB:Live\n"
                + "#EXTINF:-1,Morning Show\n" + base + "/live\n\n#EXTINF:125,Song Two\nmusic/song2.mp3\n");
        // File2 comes before File1 in the text, yet the expected result lists File1 first, so PLS
        // entries follow their numbers, not their position.
        serve("/station.pls", "[playlist]\nFile2=http://127.0.0.1/second\nTitle1=Station\nFile1=" + base
                + "/stream\nLength1=-1\nNumberOfEntries=2\nVersion=2\n");
        // Never writes a response; it only closes the exchange after release, or after 10 s.
        server.createContext("/slow.m3u", exchange -> {
            slowEntered.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        // Anything else answers 404.
        server.start();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the response body ends the exchange.
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Test
    public void expandsM3uAndPlsEntriesAndSkipsOneThatFails() {
        Playlist skeleton = new PlaylistBuilder(RuntimeEnvironment.getApplication()).setName("Audio74341/playlist")
                .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SHUFFLE)
                .setRepeatMode(RepeatMode.ONE_TRACK).setOwnerClassName("com.ixvoro.arro04.Audio74341").build();
        // A mutable list, cleared once build() returns; the asserts still find tone1.wav first, so
        // the built playlist does not depend on this list afterwards.
        List<AudioItem> kept = new ArrayList<AudioItem>(
                Arrays.asList(new AudioItem("tone1.wav", "Tone", "", "", "", "", TrackType.ASSET)));
        // The manager's EXPAND chain.
        PlaylistBuilder expander = new PlaylistBuilder(skeleton.getId(), skeleton.getName());
        // A builder made from an id and a name is pending before build() runs.
        assertTrue(expander.isPending());
        // Of the four entries, gone.pls answers 404 and is dropped, while the plain FILE entry
        // passes through as given.
        Playlist expanded = expander.setTracks(kept).setExpandMode(skeleton.getExpandMode())
                .setPlaylistMode(skeleton.getPlaylistMode()).setRepeatMode(skeleton.getRepeatMode())
                .addTracks(new String[] {base + "/radio.m3u", base + "/gone.pls", base + "/station.pls", "http://127.0.0.1/f.mp3"},
                        new String[] {"Radio", "Gone", "Fallback", "File"},
                        new String[] {"From m3u", "From 404", "From pls", "Plain"},
                        new String[] {"PLAYLIST", "PLAYLIST", "PLAYLIST", "FILE"})
                .build();
        kept.clear();

        // Once build() has returned, the builder is neither pending, running nor cancelled.
        assertFalse(expander.isPending() || expander.isRunning() || expander.isCancelled());
        assertTrue(skeleton.matches(expanded));
        // The folder is the name's part before the slash.
        assertEquals("Audio74341", expanded.getFolder());
        assertEquals(PlaylistMode.SHUFFLE, expanded.getPlaylistMode());
        assertEquals(RepeatMode.ONE_TRACK, expanded.getRepeatMode());
        assertEquals(ExpandMode.AUTOMATIC, expanded.getExpandMode());
        // Kept track first, then radio.m3u's two entries, station.pls's two in number order, and
        // the FILE entry last; the 404 entry leaves no trace.
        assertEquals(Arrays.asList("tone1.wav", base + "/live", base + "/music/song2.mp3", base + "/stream",
                "http://127.0.0.1/second", "http://127.0.0.1/f.mp3"), uris(expanded));
        AudioItem live = expanded.getItem(1);
        assertEquals(Arrays.asList("Morning Show", "From m3u", "Ann", "Live", TrackType.STREAM),
                Arrays.asList(live.getTitle(), live.getDescription(), live.getArtist(), live.getAlbum(), live.getTrackType()));
        // The relative M3U entry with a length of 125 is cacheable.
        assertTrue(expanded.getItem(2).isCacheable());
        assertEquals("Song Two", expanded.getItem(2).getTitle());
        assertEquals(Arrays.asList("Station", TrackType.STREAM), Arrays.asList(expanded.getItem(3).getTitle(),
                expanded.getItem(3).getTrackType()));
        // A PLS entry without a title or length takes the entry's title and counts as a stream.
        assertEquals(Arrays.asList("Fallback", "From pls", TrackType.STREAM), Arrays.asList(
                expanded.getItem(4).getTitle(), expanded.getItem(4).getDescription(), expanded.getItem(4).getTrackType()));
    }

    @Test
    public void buildGivesNullWhenEveryEntryFailsOrWhenCancelledWhileFetching() throws Exception {
        // The only entry answers 404, so nothing expands and build() gives null.
        assertNull(new PlaylistBuilder("id", "name").addTracks(new String[] {base + "/gone.m3u"},
                new String[] {"t"}, new String[] {"d"}, new String[] {"PLAYLIST"}).build());

        // radio.m3u would expand on its own, yet the cancelled build still returns null.
        final PlaylistBuilder expander = new PlaylistBuilder("id", "name").addTracks(
                new String[] {base + "/slow.m3u", base + "/radio.m3u"}, new String[] {"t", "t"},
                new String[] {"d", "d"}, new String[] {"PLAYLIST", "PLAYLIST"});
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // build() runs on a worker so the test thread stays free to cancel it.
            Future<Playlist> result = worker.submit(expander::build);
            // Waiting until the slow handler holds the request makes sure cancel() hits an open
            // connection.
            assertTrue(slowEntered.await(10, TimeUnit.SECONDS));
            assertTrue(expander.isRunning());
            expander.cancel();
            // The open connection is broken off: build returns long before the server would answer.
            assertNull(result.get(5, TimeUnit.SECONDS));
            assertTrue(expander.isCancelled());
        } finally {
            // Interrupts the worker if build() has not returned.
            worker.shutdownNow();
        }
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for(AudioItem item : playlist.getTracks()) {
            uris.add(item.getUri());
        }
        return uris;
    }
}
