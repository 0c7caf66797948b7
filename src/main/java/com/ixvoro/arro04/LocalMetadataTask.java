/*
 * Background tag reader: doInBackground opens the source with MediaMetadataRetriever, collects the
 * fields through MetadataBuilder and always releases the retriever, then onPostExecute delivers
 * the result on the main thread. Cancelling drops the listener, so a late result is discarded.
 */
package com.ixvoro.arro04;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset (a file path or a remote URI) off the UI thread,
 * the same fields as MetadataLoader, and hands them to the listener unless the task was cancelled.
 */
final class LocalMetadataTask extends AsyncTask<String, Void, TrackMetadata> implements InfoTask {

    /**
     * Not final, because onCancelled clears it.
     */
    private MetadataListener listener;

    LocalMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // A new retriever for each task, released in the finally block on every path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This form takes a local path as well as an http URI.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // A missing track artist falls back to the album artist; if both are missing, artist
            // stays null.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new MetadataBuilder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist
                            : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            // An unreadable source gives empty metadata instead of failing the task.
            e.printStackTrace();
            // setDataSource throws IllegalArgumentException for an unusable source, which is
            // handled here.
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        MetadataListener callback = listener;
        // Both checks apply: a cancelled task skips delivery even if the listener is still set.
        if (!isCancelled() && callback != null) {
            callback.onMetadataLoaded(metadata);
        }
    }
}
