/*
 * Converts one Playlist to JSON text and back through the app's private file storage. Progress is
 * tracked in a volatile TaskState that another thread may read or set. load checks for CANCELLED
 * before reading, after reading and before each track, and finish leaves a CANCELLED state in
 * place. Callers read the result through getPlaylist and the isX queries after load or save
 * returns.
 */
package com.ixvoro.arro04;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist file in the app's private files, written by a PlaylistManager as JSON with its save
 * time: {"timestamp": ms, "playlist": {"id", "name", "expandMode", "playlistMode", "repeatMode",
 * "tracks": [{"uri", "title", "description", "artist", "album", "year", "type"}]}}.
 * One instance either saves the playlist it was made with or loads one file. The manager cancels
 * a load by setting state to CANCELLED from the main thread.
 */
class PlaylistStorage {
    /**
     * Volatile, so a cancel written on the main thread is seen by the thread running load or save.
     */
    volatile TaskState state = TaskState.PENDING;
    /** When the file was saved, in epoch milliseconds. */
    long timestamp;
    /**
     * Set by the saving constructor, or replaced by load only after the whole file has parsed.
     */
    private Playlist playlist;

    PlaylistStorage() {
    }

    PlaylistStorage(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException; content that is not a playlist
     * leaves the state FAILED without throwing.
     */
    void load(Context context, String filename) throws IOException {
        // A load cancelled before it starts reads nothing and keeps CANCELLED.
        if(state == TaskState.CANCELLED) {
            return;
        }
        state = TaskState.RUNNING;
        String text;
        try {
            text = readText(context.openFileInput(filename));
        } catch (IOException e) {
            finish(TaskState.FAILED);
            throw e;
        }
        // A cancel during the read skips the parse. These early returns keep CANCELLED, so
        // getPlaylist gives null.
        if(state == TaskState.CANCELLED) {
            return;
        }
        try {
            JSONObject root = new JSONObject(text);
            JSONObject json = root.getJSONObject("playlist");
            JSONArray items = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for(int i = 0; i < items.length(); i++) {
                if(state == TaskState.CANCELLED) {
                    return;
                }
                JSONObject item = items.getJSONObject(i);
                // Any track field may be absent and comes back null through text. Only type is
                // required: a missing type throws JSONException and fails the whole load.
                tracks.add(new AudioItem(text(item, "uri"), text(item, "title"), text(item, "description"),
                        text(item, "artist"), text(item, "album"), text(item, "year"),
                        TrackType.valueOf(item.getString("type"))));
            }
            // A missing or non-numeric timestamp throws JSONException and fails the load, leaving
            // the timestamp field unchanged.
            timestamp = root.getLong("timestamp");
            String expandMode = text(json, "expandMode");
            String playlistMode = text(json, "playlistMode");
            String repeatMode = text(json, "repeatMode");
            // A missing mode key becomes a null mode instead of a failure, so a playlist saved
            // with a null mode loads back with null. The last constructor argument is always null
            // here.
            playlist = new Playlist(text(json, "id"), text(json, "name"), tracks,
                    expandMode != null ? ExpandMode.valueOf(expandMode) : null,
                    playlistMode != null ? PlaylistMode.valueOf(playlistMode) : null,
                    repeatMode != null ? RepeatMode.valueOf(repeatMode) : null, null);
            finish(TaskState.FINISHED);
        } catch (JSONException e) {
            finish(TaskState.FAILED);
        } catch (IllegalArgumentException e) {
            // an enum name this version does not know
            finish(TaskState.FAILED);
        }
    }

    /** The playlist read by load, or null when none was read. */
    Playlist getPlaylist(Context context) {
        // Null until load finishes, and after a failed or cancelled load. A saving instance
        // returns its playlist once save has finished.
        return state == TaskState.FINISHED ? playlist : null;
    }

    /**
     * Writes the playlist with the current time. It writes the whole file even when cancelled, as
     * the manager reports SAVED whenever this returns.
     */
    void save(Context context, String filename) throws IOException {
        // Unlike load, save sets RUNNING unconditionally, so it also replaces a CANCELLED state
        // set before it began.
        state = TaskState.RUNNING;
        // Taken once and written into the file, so this field matches what a later load of the
        // same file reads.
        timestamp = System.currentTimeMillis();
        String text;
        try {
            JSONArray items = new JSONArray();
            for(AudioItem track : playlist.getTracks()) {
                items.put(new JSONObject()
                        .put("uri", track.getUri())
                        .put("title", track.getTitle())
                        .put("description", track.getDescription())
                        .put("artist", track.getArtist())
                        .put("album", track.getAlbum())
                        .put("year", track.getYear())
                        .put("type", track.getTrackType().name()));
            }
            JSONObject json = new JSONObject()
                    .put("id", playlist.getId())
                    .put("name", playlist.getName())
                    .put("expandMode", name(playlist.getExpandMode()))
                    .put("playlistMode", name(playlist.getPlaylistMode()))
                    .put("repeatMode", name(playlist.getRepeatMode()))
                    .put("tracks", items);
            // The whole text is built before the file is opened, so a JSON failure never touches
            // an existing file.
            text = new JSONObject().put("timestamp", timestamp).put("playlist", json).toString();
        } catch (JSONException e) {
            finish(TaskState.FAILED);
            // Wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            // If write throws, the stream is still closed, but finish is skipped and the state
            // stays RUNNING.
            out.close();
        }
        finish(TaskState.FINISHED);
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isFailed() {
        return state == TaskState.FAILED;
    }

    // A cancel from the main thread is never overwritten.
    private void finish(TaskState end) {
        if(state != TaskState.CANCELLED) {
            state = end;
        }
    }

    // put leaves out a null value, and a left-out key reads back as null.
    private static String text(JSONObject json, String key) throws JSONException {
        // isNull is true for both a missing key and a JSON null, and both give null instead of an
        // exception.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static String name(Enum<?> constant) {
        // Lets save pass a null mode without a NullPointerException.
        return constant != null ? constant.name() : null;
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Bytes are gathered in full before decoding, so a UTF-8 character split across two 4
            // KB reads decodes correctly.
            byte[] buffer = new byte[4096];
            int count;
            while((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            // Closes the input even when a read fails.
            in.close();
        }
    }
}
