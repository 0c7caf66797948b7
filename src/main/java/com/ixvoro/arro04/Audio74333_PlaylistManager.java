/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Work steps record a PlaylistStatus both in the status field
 * and in private SharedPreferences, so other components can poll it through readStatus. The static
 * loadedPlaylist carries a playlist between requests: LOAD and EXPAND replace it, and EXPAND and
 * SAVE read it, so those two need a prior load or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, while the worker may still be busy.
 */
package com.ixvoro.arro04;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio74333_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
     * running on the worker thread.
     */
    private volatile PlaylistStorage storage;
    private volatile PlaylistBuilder expander;
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives, later LOAD and EXPAND requests on this
     * instance end as cancelled.
     */
    private volatile boolean cancelled;
    private static Playlist loadedPlaylist;

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    public Audio74333_PlaylistManager() {
        super("Audio74333_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is young
     * enough; otherwise it returns null with the reason in the status. Age is now minus
     * storage.timestamp: with the one-day default of 86,400,000 ms, a file stamped 2 hours earlier
     * gives 7,200,000 and is FRESH, and one stamped 25 hours earlier gives 90,000,000 and is
     * STALE.
     */
    private Playlist loadPlaylist(String pathname, long maxAgeInMilliSecs) {
        Playlist playlist = null;
        storage = new PlaylistStorage();
        if(storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, pathname);
                // A cancelled load that does not throw leaves the status at LOADING for the
                // caller's cancel branch, and a failed one is ERROR_LOADING; both return null.
                if(!storage.isCancelled() && !storage.isFailed()) {
                    long diff = (now - storage.timestamp);
                    // A maximum of zero or less turns the age check off; a timestamp later than
                    // now gives a negative age and counts as stale.
                    if(maxAgeInMilliSecs <= 0 || (diff >= 0 && diff <= maxAgeInMilliSecs)) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the preferences file that setStatus writes, returning UNKNOWN when nothing is stored;
     * a stored name matching no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.ixvoro.arro04.Audio74333.PlaylistManager", MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS")) {
            ps = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audio74333_PlaylistManager.loadedPlaylist = newPlaylist;
    }

    /**
     * A null playlist, a null or empty path, or an IOException all end in ERROR_SAVING and an
     * error broadcast. SAVING is set here too because EXPAND calls this directly, and onDestroy
     * leaves storage alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String pathname) {
        if(playlist != null && pathname != null && !"".equals(pathname)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistStorage(playlist);
            if(storage == null) {
                return;
            }
            try {
                storage.save(this, pathname);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixvoro.arro04.Audio74333.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", pathname);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pathname, null);
    }

    /**
     * The field is set first so a following broadcast carries this status; commit writes
     * synchronously, so readStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.Audio74333.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", ps.name());
                editor.commit();
            }
        }
    }

    /**
     * File name and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String pathname, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixvoro.arro04.Audio74333.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS", status.name());
        if(pathname != null) {
            broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", pathname);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, so they work without a service reference and report
     * only the last step written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The storage task is marked cancelled only when the status is not SAVING, so a save under way
     * is left to finish; the builder is cancelled if still pending or running.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING && storage != null) {
            if(storage.isPending() || storage.isRunning()) {
                storage.state = TaskState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if(workIntent != null) {
            String action = workIntent.getAction();
            if("com.ixvoro.arro04.Audio74333.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String pathname = workIntent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME");
                // A missing age extra falls back to one day; zero or less accepts a file of any
                // age.
                long maxAgeInMilliSecs = workIntent.getLongExtra("com.ixvoro.arro04.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(pathname != null && !"".equals(pathname)) {
                    Playlist playlist = loadPlaylist(pathname, maxAgeInMilliSecs);
                    // Cancellation is checked before the result, so a playlist loaded as CANCEL
                    // arrived is dropped; the builder check covers one left by an earlier EXPAND
                    // on this instance.
                    if(cancelled
                            || storage != null && storage.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(pathname, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixvoro.arro04.Audio74333.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers can read it through
                            // getCurrentPlaylist.
                            Audio74333_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", pathname);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixvoro.arro04.Audio74333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", pathname);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathname, null);
                }
            } else if("com.ixvoro.arro04.Audio74333.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = getCurrentPlaylist();
                if(oldPlaylist != null) {
                    String playlistId = oldPlaylist.getId();
                    int filesResourceId = workIntent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = workIntent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = workIntent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = workIntent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveTo = workIntent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing file name with SAVE_AFTER_EXPANDING
                    // true still calls savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveTo) && workIntent.getBooleanExtra("com.ixvoro.arro04.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked only before building; a CANCEL arriving during the build is caught
                    // by the builder check below.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getId());
                        return;
                    } else if(oldPlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The builder keeps the old id and name and copies the old tracks and
                            // the expand, playlist and repeat modes before addTracks takes the
                            // four resource arrays.
                            expander = new PlaylistBuilder(oldPlaylist.getId(), oldPlaylist.getName());
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                playlist = expander.setTracks(oldPlaylist.getTracks())
                                        .setExpandMode(oldPlaylist.getExpandMode())
                                        .setPlaylistMode(oldPlaylist.getPlaylistMode())
                                        .setRepeatMode(oldPlaylist.getRepeatMode())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled builder wins over any playlist it returned.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixvoro.arro04.Audio74333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers and a following SAVE see
                            // the expanded playlist.
                            Audio74333_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The status then moves from EXPANDED to SAVING and SAVED or ERROR_SAVING,
                        // with a second broadcast.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, saveTo);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if("com.ixvoro.arro04.Audio74333.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever getCurrentPlaylist holds now; savePlaylist handles a null
                // playlist or file name.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String pathname = workIntent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, pathname);
            } else if("com.ixvoro.arro04.Audio74333.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.ixvoro.arro04.Audio74333.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(storage != null) {
                storage.state = TaskState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
