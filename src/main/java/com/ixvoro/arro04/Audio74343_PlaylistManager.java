/*
 * Runs playlist work one request at a time on the IntentService worker thread: LOAD reads a saved
 * playlist, EXPAND adds tracks from string-array resources to the current playlist, and SAVE
 * writes the current playlist out. The result of each request lives in the static currentPlaylist,
 * so later requests and other components in the process can use it. Each step records a
 * PlaylistStatus both in the status field and in SharedPreferences, which the static readStatus
 * and is* helpers query, and outcomes are announced by broadcasts. CANCEL is caught in
 * onStartCommand, on the main thread, which raises a flag and marks the running storage or builder
 * cancelled so the worker can report it.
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

/**
 * Loads, saves and expands a playlist in the background.
 */
public class Audio74343_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from the main thread in onDestroy, hence volatile; it
     * mirrors the last value persisted by setStatus.
     */
    private volatile PlaylistStatus     status          = PlaylistStatus.UNKNOWN;

    /**
     * Holds the builder of the most recent EXPAND so onStartCommand and onDestroy can cancel it
     * from the main thread.
     */
    private volatile PlaylistBuilder    expander;
    /**
     * Holds the storage task of the most recent load or save; it is replaced on each call, so a
     * cancel only reaches the latest one.
     */
    private volatile PlaylistStorage    storage;
    private volatile boolean            cancelled;

    /**
     * Static so it outlives each service instance within the process; it is both the result of
     * LOAD and EXPAND and the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio74343_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio74343_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error, setting a status
     * for each case except cancel. A maxPlaylistCacheAgeMillis of zero or less turns off the age
     * check.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistCacheAgeMillis) {
        Playlist playlist;
        
        playlist = null;
        storage  = new PlaylistStorage();
        if (storage != null) {
            try {
                long currentTimeMillis;
                
                // The time is taken before the read, so the age is measured from when loading
                // began.
                currentTimeMillis = System.currentTimeMillis();

                storage.load(this, filename);
                // A cancel leaves the status at LOADING here, and the caller decides from the
                // storage state whether this counts as a cancel. A failure is ERROR_LOADING.
                if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (storage.isCancelled() || storage.isFailed()) {
                    /*
                      The read did not complete; nothing is returned.
                     */
                    return null;
                }
                if (maxPlaylistCacheAgeMillis > 0L) {
                    /*
                      Check whether the playlist cache needs refreshing.
                     */
                    long    playlistCacheAgeMillis;

                    // Example: with the default one-day limit of 86,400,000 ms and a timestamp 25
                    // hours old, the age is 90,000,000 ms and the playlist is STALE. A negative
                    // age, meaning a timestamp in the future, is also treated as stale.
                    playlistCacheAgeMillis = currentTimeMillis - storage.timestamp;

                    if (playlistCacheAgeMillis < 0L || playlistCacheAgeMillis > maxPlaylistCacheAgeMillis) {
                        /*
                          The playlist was read, but it has become stale.
                         */
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // The playlist is only built once the read succeeded and passed the age check.
                playlist = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences   sharedPreferences;
        PlaylistStatus      status;

        status = PlaylistStatus.UNKNOWN;
        
        // Uses the same preferences file and key that setStatus writes, so the status can be read
        // from any component, even after the service is gone.
        sharedPreferences = contextWrapper.getSharedPreferences("com.ixvoro.arro04.Audio74343.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name; setStatus only ever stores name().
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
                
        // A null or empty filename or playlist is rejected before any storage is created; the
        // error broadcast then carries no filename extra when the filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write so that onDestroy leaves a save in progress alone.
        setStatus(PlaylistStatus.SAVING);
        storage = new PlaylistStorage(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // The PLAYLIST_SAVED broadcast goes out only after save returns without an
                // exception.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }            
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus called from another thread
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences   sharedPreferences;
        SharedPreferences.Editor prefsEditor;
        
        status = newStatus;

        sharedPreferences = getSharedPreferences("com.ixvoro.arro04.Audio74343.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers must call setStatus before this;
     * the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);        
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True while a LOAD or an EXPAND is running, judged only from the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus  existingStatus;
        
        existingStatus = readStatus(contextWrapper);
        return (existingStatus == PlaylistStatus.LOADING || existingStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus  existingStatus;
        
        existingStatus = readStatus(contextWrapper);
        return (existingStatus == PlaylistStatus.SAVING || existingStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A save is allowed to finish, but a pending or running load is marked CANCELLED as the
        // service goes away.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isPending() || storage.isRunning()) {
                storage.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String  action;
        
        if (intent != null) {
            action = intent.getAction();

            if ("com.ixvoro.arro04.Audio74343.PlaylistManager.action.LOAD".equals(action)) {
                String  filename;
                long    playlistCacheMaxAgeMillis;
                Playlist loadedPlaylist;
                
                // LOADING is persisted first so that isLoadingOrExpanding reports the read while
                // it runs.
                setStatus(PlaylistStatus.LOADING);

                filename                    = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME");
                // When no maximum age is given, the cache may be at most one day old.
                playlistCacheMaxAgeMillis   = intent.getLongExtra("com.ixvoro.arro04.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(filename, playlistCacheMaxAgeMillis);
                // The cancel check must come before the null check, because a cancelled load also
                // returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                    Intent  broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why nothing was loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING, as left by loadPlaylist.
                    broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME",filename);
                    sendBroadcast(broadcastIntent);

                } else if (loadedPlaylist != null) {
                    Intent  broadcastIntent;
                    
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                
            } else if ("com.ixvoro.arro04.Audio74343.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist        sourcePlaylist;
                Playlist        expandedPlaylist;
                Resources       resources;
                String          playlistId;
                String          filename;
                String[]        trackFiles;
                String[]        titles;
                String[]        descriptions;
                String[]        trackTypes;
                int             filesResId;
                int             titlesResId;
                int             descriptionsResId;
                int             trackTypesResId;
                boolean         saveExpandedPlaylist;

                setStatus(PlaylistStatus.EXPANDING);

                expandedPlaylist    = null;
                playlistId          = null;

                // Takes one copy of the static field so that the whole expansion works on a single
                // playlist.
                sourcePlaylist      = currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistId          = sourcePlaylist.getId();
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                filesResId              = intent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId             = intent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId       = intent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId         = intent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename                = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a null filename still allows the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                saveExpandedPlaylist    = ("".equals(filename)) ? false : intent.getBooleanExtra("com.ixvoro.arro04.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                              
                // A CANCEL that arrived before this request started stops the expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.getId());
                    return;
                } else if (sourcePlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistBuilder(sourcePlaylist.getId(), sourcePlaylist.getName());
                        if (expander != null) {
                            trackFiles          = resources.getStringArray(filesResId);
                            titles              = resources.getStringArray(titlesResId);
                            descriptions        = resources.getStringArray(descriptionsResId);
                            trackTypes          = resources.getStringArray(trackTypesResId);

                            // The new playlist keeps the source's id, name, modes and tracks, and
                            // then adds the tracks from the four parallel resource arrays.
                            expandedPlaylist = expander.setExpandMode(sourcePlaylist.getExpandMode()).setPlaylistMode(sourcePlaylist.getPlaylistMode())
                                .setRepeatMode(sourcePlaylist.getRepeatMode()).setTracks(sourcePlaylist.getTracks())
                                .addTracks(trackFiles, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // As with loading, a cancel is checked before the null result so that it is
                // reported as CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    Intent  broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before receivers are told.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                    sendBroadcast(broadcastIntent);

                    if (saveExpandedPlaylist) {
                        // Saving follows the EXPANDED broadcast, so the status then moves on to
                        // SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.ixvoro.arro04.Audio74343.PlaylistManager.action.SAVE".equals(action)) {
                String  filename;
                
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME");

                // A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
                // broadcast.
                savePlaylist(currentPlaylist, filename);
                
            } else if ("com.ixvoro.arro04.Audio74343.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String  action;
        
        if (intent != null) {
            action = intent.getAction();
            
            // CANCEL is handled here because onStartCommand runs at once on the main thread,
            // whereas onHandleIntent would queue it behind the work it is meant to stop.
            if ("com.ixvoro.arro04.Audio74343.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any task still
                // running.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
