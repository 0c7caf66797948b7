/*
 * AsyncTask that reads tags from an AssetFileDescriptor on a background thread and passes a
 * TrackMetadata to a MetadataListener on the main thread. doInBackground hands the descriptors to
 * extractMetadata. That method builds the result with MetadataBuilder, or returns
 * TrackMetadata.empty() when the descriptor is null or reading throws. onCancelled drops the
 * listener and onPostExecute checks for cancellation, so a cancelled task never calls back.
 */
package com.ixvoro.arro04;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask implements InfoTask {

    //  Field
    private MetadataListener callback;


    //  Constructor
    public MetadataLoader(MetadataListener cb) {
        this.callback = cb;
    }


    //  Helper: extract metadata from an audio file
    private static TrackMetadata extractMetadata(AssetFileDescriptor... args) {

        // Only args[0] is read, so callers must pass at least one element; an empty array throws
        // ArrayIndexOutOfBoundsException. A null first element skips extraction.
        if (args[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor descriptor = args[0];
                // Offset and length confine reading to the descriptor's own slice, which can be
                // part of a larger file.
                retriever.setDataSource(
                        descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(),
                        descriptor.getLength()
                );

                // Artist falls back to the album artist when the artist tag is missing. For
                // example, artist null with album artist set yields the album artist. Any other
                // missing tag reaches the builder as null.
                return new MetadataBuilder()
                        .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // release sits in finally, so it runs whether building succeeded or threw; its
                // IOException is only logged.
                try {
                    retriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null descriptor or after a caught exception, so the result is an empty
        // TrackMetadata rather than null.
        return TrackMetadata.empty();
    }


    @Override
    protected final Object doInBackground(Object[] args) {
        // The array given to execute must really be an AssetFileDescriptor[], or this cast throws
        // ClassCastException.
        return extractMetadata((AssetFileDescriptor[]) args);
    }


    @Override
    protected final void onCancelled() {
        this.callback = null;
    }


    @Override
    protected final void onPostExecute(Object result) {
        TrackMetadata meta = (TrackMetadata) result;
        boolean cancelled = this.isCancelled();
        MetadataListener cb = this.callback;
        // The listener is called only when the task is not cancelled and still holds a listener.
        if ((!cancelled) && (cb != null)) {
            cb.onMetadataLoaded(meta);
        }
    }
}
