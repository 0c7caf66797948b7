/*
 * Gathers settings through chained setters and makes a Playlist in build(). build copies the
 * starting tracks, then turns each resource entry into an AudioItem or, for a PLAYLIST entry, into
 * the tracks expand fetches and parses. The volatile state goes from PENDING to RUNNING and then
 * to FINISHED, FAILED or CANCELLED. cancel() may come from any thread: build checks the state
 * between entries, and cancel disconnects the request that expand publishes in connection.
 */
package com.ixvoro.arro04;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. An activity builds its playlist (or the empty skeleton it hands to its
 * PlaylistManager) on the UI thread from its four resource arrays. The PlaylistManager builds on
 * its worker thread: it copies the skeleton's tracks and modes and appends the resource entries,
 * expanding each remote playlist (.m3u or .pls) into its tracks over HTTP. build() can be
 * cancelled from another thread.
 */
final class PlaylistBuilder {

    /**
     * Used as both the connect and the read timeout of each remote playlist fetch.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private String id;
    private String name;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Parallel arrays: entry i of each describes one track. build walks files.length, so the other
     * three must be at least that long.
     */
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] trackTypes;
    private ExpandMode expandMode = ExpandMode.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String ownerClassName;
    /**
     * Volatile so a cancel() from another thread is seen by the build loop without locking.
     */
    private volatile TaskState state = TaskState.PENDING;
    /**
     * Set by expand before the response is read and cleared in its finally, so cancel can only
     * reach a request in progress.
     */
    private volatile HttpURLConnection connection;

    /** The activity side; the tracks come from setTracks(Context, ...). */
    PlaylistBuilder(Context context) {
    }

    /** The manager side: a new build of the playlist with this id and name. */
    PlaylistBuilder(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The playlist's name, which is also its id; the part before its last '/' is its folder. */
    PlaylistBuilder setName(String name) {
        // Overwrites any id given to the two-argument constructor.
        this.id = name;
        this.name = name;
        return this;
    }

    /** Takes the entries of four parallel string arrays: files, titles, descriptions, track types. */
    PlaylistBuilder setTracks(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                resources.getStringArray(descriptionsId), resources.getStringArray(trackTypesId));
    }

    /** Starts from a copy of these tracks. */
    PlaylistBuilder setTracks(List<AudioItem> tracks) {
        // Replaces earlier tracks rather than adding to them; the caller's list itself is not
        // kept.
        this.tracks.clear();
        this.tracks.addAll(tracks);
        return this;
    }

    /**
     * Appends the entries of four parallel arrays after the tracks. build() expands the remote
     * playlists among them.
     */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // Only the latest arrays are kept; a second call replaces the first set.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        return this;
    }

    PlaylistBuilder setExpandMode(ExpandMode mode) {
        this.expandMode = mode;
        return this;
    }

    PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
        this.playlistMode = mode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
        return this;
    }

    PlaylistBuilder setOwnerClassName(String className) {
        this.ownerClassName = className;
        return this;
    }

    /**
     * Makes the playlist. An entry of type PLAYLIST is fetched and replaced by its tracks; one
     * that cannot be fetched or read is skipped. Returns null when cancelled, or when entries were
     * given and none of them gave a track.
     */
    Playlist build() {
        // A cancel before build starts returns null and leaves the state CANCELLED.
        if(state == TaskState.CANCELLED) {
            return null;
        }
        state = TaskState.RUNNING;
        // A copy, so a second build does not add the resource entries to tracks twice.
        List<AudioItem> items = new ArrayList<AudioItem>(tracks);
        if(files != null) {
            for(int i = 0; i < files.length; i++) {
                // Checked before each entry, so a cancel takes effect after the entry in progress,
                // or sooner when it breaks off an expansion.
                if(state == TaskState.CANCELLED) {
                    return null;
                }
                TrackType type = TrackType.valueOf(trackTypes[i]);
                if(type == TrackType.PLAYLIST) {
                    items.addAll(expand(files[i], titles[i], descriptions[i]));
                } else {
                    // The three empty strings fill artist, album and year, which resource entries
                    // lack.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", type));
                }
            }
            // Example: two PLAYLIST entries whose servers are unreachable add nothing, so with no
            // starting tracks the build ends FAILED and returns null. An empty files array is not
            // a failure.
            if(files.length > 0 && items.isEmpty() && state != TaskState.CANCELLED) {
                state = TaskState.FAILED;
                return null;
            }
        }
        // Checked again because a cancel during the last expansion comes back through expand's
        // catch blocks and lands here.
        if(state == TaskState.CANCELLED) {
            return null;
        }
        state = TaskState.FINISHED;
        return new Playlist(id, name, items, expandMode, playlistMode, repeatMode, ownerClassName);
    }

    /** Stops a build between entries and breaks off a running download. */
    void cancel() {
        state = TaskState.CANCELLED;
        // Read once into a local, since expand can clear the field at any moment.
        HttpURLConnection running = connection;
        if(running != null) {
            running.disconnect();
        }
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

    /**
     * The tracks of the remote playlist at uri, or none when it cannot be fetched or read. A track
     * without its own title takes the entry's title; every track takes the entry's description.
     */
    private List<AudioItem> expand(String uri, String title, String description) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        try {
            URL url = new URL(uri);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            // Published before getInputStream, where connecting and reading block, so cancel can
            // break them off.
            connection = http;
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                PlaylistInfo info = new PlaylistReader().read(in, url);
                for(AudioItem item : info.tracks) {
                    // Example: an entry titled "Radio" whose file lists an untitled track and one
                    // titled "News" yields tracks titled "Radio" and "News".
                    String trackTitle = item.getTitle().length() > 0 ? item.getTitle() : title;
                    items.add(new AudioItem(item.getUri(), trackTitle, description, item.getArtist(),
                            item.getAlbum(), item.getYear(), item.getTrackType()));
                }
            } finally {
                // Cleared before disconnecting, so a later cancel no longer sees this request.
                connection = null;
                http.disconnect();
            }
        } catch(IOException e) {
            // A failed fetch or read drops the entry: expand returns an empty list, and build goes
            // on with the next entry.
            e.printStackTrace();
        } catch(RuntimeException e) {
            // A cancel() that disconnects while the response is being read can surface here
            // (HttpURLConnection is not made to be closed from another thread).
            e.printStackTrace();
        }
        return items;
    }
}
