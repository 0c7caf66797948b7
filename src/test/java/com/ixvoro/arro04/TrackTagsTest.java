/*
 * Tests two metadata loaders against tags registered in Robolectric's
 * ShadowMediaMetadataRetriever. MetadataLoader reads an asset file descriptor, and
 * LocalMetadataTask reads a URI string. Tags are keyed by DataSource, so each test registers tags,
 * or an exception, for exactly the source its loader opens. Each test then executes the AsyncTask
 * and passes it to finish, which waits for the result. A Recorder captures what the loader hands
 * to its listener.
 */
package com.ixvoro.arro04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackTagsTest {

    private static final class Recorder implements MetadataListener {
        /**
         * Stays null until onMetadataLoaded is called. A null here after finish means no callback
         * reached the recorder.
         */
        TrackMetadata metadata;

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            this.metadata = metadata;
        }
    }

    /**
     * Null artist values are registered as given. Album and year are shared by every test, so
     * their assertions do not depend on which source is read.
     */
    private static void addTags(DataSource source, String artist, String albumArtist) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, albumArtist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
    }

    private static TrackMetadata finish(android.os.AsyncTask<?, ?, ?> task, Recorder recorder) throws Exception {
        // get() waits for the background work to finish. Idling the main looper then runs any
        // result delivery queued there before Recorder is read.
        task.get();
        ShadowLooper.idleMainLooper();
        return recorder.metadata;
    }

    @Test
    public void metadataLoaderReadsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio74333/tone1.wav");
        // The DataSource uses the descriptor's own offset and length, so it matches the key the
        // loader's retriever looks up.
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                "Tone Maker", null);
        Recorder recorder = new Recorder();
        MetadataLoader loader = new MetadataLoader(recorder);
        loader.execute(new AssetFileDescriptor[] {afd});
        TrackMetadata tags = finish(loader, recorder);
        // The descriptor is closed only after finish, since the loader reads through it until
        // then.
        afd.close();
        assertEquals("Tone Maker", tags.getArtist());
        assertEquals("Tones", tags.getAlbum());
        assertEquals("2016", tags.getYear());
    }

    @Test
    public void localMetadataTaskReadsTheTagsByUriAndFallsBackToTheAlbumArtist() throws Exception {
        String uri = "http://127.0.0.1/podcast/episode1.mp3";
        // Only the album artist is set, so a non-null artist in the result must come from the
        // album artist tag.
        addTags(DataSource.toDataSource(uri), null, "Album Artist");
        Recorder recorder = new Recorder();
        LocalMetadataTask task = new LocalMetadataTask(recorder);
        task.execute(uri);
        TrackMetadata tags = finish(task, recorder);
        assertEquals("Album Artist", tags.getArtist());
        assertEquals("Tones", tags.getAlbum());
        assertEquals("2016", tags.getYear());
    }

    @Test
    public void anUnreadableTrackGivesEmptyTags() throws Exception {
        String uri = "/sdcard/broken.mp3";
        // The registered exception makes the retriever fail on this source. assertSame then
        // requires the task to produce the very TrackMetadata.empty() instance.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException("bad"));
        Recorder recorder = new Recorder();
        LocalMetadataTask task = new LocalMetadataTask(recorder);
        task.execute(uri);
        assertSame(TrackMetadata.empty(), finish(task, recorder));
    }
}
