/*
 * Drives one screen's Audio<ID>_PlaylistManager, found by class name. It builds request intents
 * with that screen's action prefix and its playlist file name, and runs each request synchronously
 * through Robolectric's IntentService controller. It reports the broadcasts as short "NAME STATUS"
 * strings. The manager's static members (the current playlist slot and the status helpers) are
 * reached by reflection and invoked with no receiver.
 */
package com.ixvoro.arro04;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Sends one screen's Audio&lt;ID&gt;_PlaylistManager the requests its screen sends (same actions,
 * extras, file name and skeleton), runs each on the test thread as the worker would, and reads the
 * broadcasts, the static playlist slot and the stored status back.
 */
final class PlaylistManagerDriver {
    /**
     * The extra keys carry no screen id, whereas actions and broadcast names do.
     */
    static final String EXTRA = "com.ixvoro.arro04.PlaylistManager.extra.";

    final int id;
    final Class<? extends IntentService> type;
    final Application app = RuntimeEnvironment.getApplication();

    PlaylistManagerDriver(int id) throws ClassNotFoundException {
        this.id = id;
        // asSubclass throws if the class found is not an IntentService.
        this.type = Class.forName("com.ixvoro.arro04.Audio" + id + "_PlaylistManager").asSubclass(IntentService.class);
    }

    String filename() {
        return "Audio" + id + "_playlist.json";
    }

    File file() {
        return new File(app.getFilesDir(), filename());
    }

    int array(String kind) {
        // Looks up the screen's array by name, for example Audio74341_track_files; the lookup
        // gives 0 when no such array exists.
        return app.getResources().getIdentifier("Audio" + id + "_track_" + kind, "array", app.getPackageName());
    }

    Intent request(String action) {
        return new Intent("com.ixvoro.arro04.Audio" + id + ".PlaylistManager.action." + action, null, app, type)
                .putExtra(EXTRA + "FILENAME", filename());
    }

    /** The screen's expandPlaylist(): the skeleton goes into the slot, the four arrays into the intent. */
    Intent expand() {
        // The skeleton goes into the static slot before the intent is sent, so the manager finds
        // it when it handles EXPAND.
        setCurrentPlaylist(new PlaylistBuilder(app).setName("Audio" + id + "/playlist_478678_503402_" + id)
                .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).build());
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    Intent load(long maxAgeMillis) {
        return request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** Handles the request and returns the manager's broadcasts, each as its last name part. */
    List<String> run(Intent request) {
        // Cleared first, so the list returned holds only this request's broadcasts.
        shadowOf(app).clearBroadcastIntents();
        // The whole create, handle and destroy cycle runs on the test thread, so the broadcasts
        // are complete when this returns.
        Robolectric.buildIntentService(type, request).create().handleIntent().destroy();
        return broadcasts();
    }

    List<String> broadcasts() {
        List<String> names = new ArrayList<String>();
        for(Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            String prefix = "com.ixvoro.arro04.Audio" + id + ".PlaylistManager.broadcast.";
            if(broadcast.getAction().startsWith(prefix)) {
                String status = broadcast.getStringExtra(EXTRA + "STATUS");
                // For example, a LOAD of a too-old file reads "PLAYLIST_NOT_LOADED STALE"; a
                // broadcast without a status is just its name.
                names.add(broadcast.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        }
        return names;
    }

    Playlist getCurrentPlaylist() throws Exception {
        return (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
    }

    void setCurrentPlaylist(Playlist playlist) {
        try {
            call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, playlist);
        } catch(Exception e) {
            throw new AssertionError(e);
        }
    }

    /** One of the static status helpers, asked with a context as the screens ask it. */
    Object status(String helper) throws Exception {
        return call(helper, new Class<?>[] {ContextWrapper.class}, app);
    }

    private Object call(String name, Class<?>[] parameters, Object... args) throws Exception {
        // getDeclaredMethod finds only methods declared on the manager class itself, with exactly
        // these parameter types.
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        // The null receiver works only because the methods looked up are static.
        return method.invoke(null, args);
    }

    /** uri|title|description|type of each track, to compare playlists by content. */
    static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<String>();
        for(AudioItem item : playlist.getTracks()) {
            // Two playlists with the same strings in the same order have the same tracks here,
            // whatever the object identity.
            tracks.add(item.getUri() + "|" + item.getTitle() + "|" + item.getDescription() + "|" + item.getTrackType());
        }
        return tracks;
    }
}
