/*
 * Keeps the map from audio URLs to cached files and drives the work around it through other
 * services. AudioCacheLoader and AudioCacheSaver read and write the map as a file, FileDownloader
 * fetches audio, and a DeleteTask removes files. Requests arrive as start commands or as calls on
 * the public methods. Results come back as broadcasts to the three receivers registered in
 * onCreate, which update the fields shared with them and re-broadcast under the service's own
 * actions. Loads and saves are tracked by filename, and queueLoad together with the saver receiver
 * performs a switch as save-current, then load-next.
 */
package com.ixvoro.arro04;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PlaylistLoader {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder over this instance.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    private final Handler handler = new Handler();

    CacheListener listener;
    /**
     * Typed as PlaylistLoader, but every assignment shown stores an AudioCacheMap or null. The
     * casts in saveCache and in the loader receiver depend on this.
     */
    PlaylistLoader cache = new AudioCacheMap();
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver = null;
    // Filename of the cache that is currently loaded.
    String currentFilename = "";
    // Filename of the cache to load once the current one has been saved.
    String nextFilename = "";
    /**
     * loading/loadingFilename and saving/savingFilename describe the one load and the one save in
     * flight. The receivers compare result filenames against them and reset them to false and
     * empty when they accept a result. The filenames stay null until onCreate registers the
     * receivers.
     */
    boolean loading;
    String loadingFilename;
    boolean saving;
    String savingFilename;

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13, a flag is passed so the receivers are not exported to other apps;
        // earlier releases have no such overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void saveCache(String path) {
        if (path == null || path.length() == 0) { return; }

        if (cache == null) { return; }

        // A second request for the file already being saved is dropped. A save of a different file
        // replaces savingFilename, so the saver receiver then ignores the earlier save's result.
        if (path.equals(savingFilename)) { return; }

        // The whole map travels to AudioCacheSaver as a Parcelable extra.
        Intent intent = new Intent(this, AudioCacheSaver.class);

        intent.putExtra(AudioCacheService.AUDIO_CACHE,
            (AudioCacheMap) cache);
        intent.putExtra(AudioCacheService.FILENAME, path);

        // Marked before the saver starts, so that its result broadcast matches savingFilename.
        saving = true;
        savingFilename = path;

        startService(intent);
    }

    @Override
    public void onCreate() {
        // A null map, or the static EMPTY instance, is replaced with a fresh map. The listener
        // below is then set on this service's own map and not on the shared EMPTY object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new ServiceCacheListener(this));

        if (downloaderReceiver == null) {
            // The filter must list every downloader action the receiver handles; an action left
            // out here never reaches it.
            IntentFilter intentFilter = new IntentFilter(
                "com.ixvoro.arro04.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixvoro.arro04.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixvoro.arro04.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixvoro.arro04.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) { registerLocalReceiver(downloaderReceiver, intentFilter); }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.ixvoro.arro04.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixvoro.arro04.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixvoro.arro04.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, intentFilter);
                // A new service has no save in flight; this also turns the initial null
                // savingFilename into empty.
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.ixvoro.arro04.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixvoro.arro04.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixvoro.arro04.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Once this receiver is unregistered, downloader results no longer reach the map.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Save state is cleared before the final save below, so the same-file check in saveCache
        // cannot drop it. The receivers are already unregistered, so this instance gets no result
        // for that save.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Persists the currently loaded cache. Does nothing when no cache was ever loaded, because
        // currentFilename is still empty.
        saveCache(currentFilename);
        // This must follow saveCache, which returns early on a null cache. Once cache is null,
        // every PlaylistLoader method below returns its empty default.
        if (cache != null) { cache.setListener(null); }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so the system does not recreate the service for
        // these commands after killing it.
        String action = intent.getAction();

        switch (action) {
            case "com.ixvoro.arro04.AudioCache.action.START": {
                return START_NOT_STICKY;
            }

            case "com.ixvoro.arro04.AudioCache.action.SAVE_CACHE": {
                // A missing or empty FILENAME falls back to FILENAME_DEFAULT.
                String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
                if (fileName == null || fileName.length() == 0) {
                    fileName = AudioCacheService.FILENAME_DEFAULT; }

                saveCache(fileName);
                break;
            }

            case "com.ixvoro.arro04.AudioCache.action.LOAD_CACHE": {
                String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
                if (fileName == null || fileName.length() == 0) {
                    fileName = AudioCacheService.FILENAME_DEFAULT; }

                // Loads directly through loadCache and not queueLoad, so the current map is not
                // saved first. currentFilename only changes when LOADED arrives.
                loadCache(fileName);
                break;
            }

            case "com.ixvoro.arro04.AudioCache.action.SET_ITEM": {
                break;
            }

            case "com.ixvoro.arro04.AudioCache.action.DOWNLOAD": {
                String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
                // OVERWRITE and AUTOPLAY default to false; the boolean result of download is not
                // passed back to the sender.
                boolean overWrite = intent.getBooleanExtra(AudioCacheService.OVERWRITE, false);
                boolean autoPlay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY, false);
                download(uri, overWrite, autoPlay);
                break;
            }

            case "com.ixvoro.arro04.AudioCache.action.DELETE": {
                String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
                deleteItem(uri);
                break;
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String uri) {
        // Each PlaylistLoader method forwards to the current map. After onDestroy has set it to
        // null, they return an empty item, an empty string, false or NONE, or do nothing.
        if (cache != null) { return cache.getItem(uri); }
        return CacheItem.empty();
    }

    @Override
    public final String getPath(String uri) {
        if (cache != null) { return cache.getPath(uri); }
        return "";
    }

    @Override
    public final String getTempPath(String uri) {
        if (cache != null) { return cache.getTempPath(uri); }
        return "";
    }

    @Override
    public final boolean contains(String uri) {
        if (cache != null) { return cache.contains(uri); }
        return false;
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null) { return cache.getCacheDirPath(); }
        return "";
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) { cache.setProgress(uri, progress); }
    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, CacheState status) {
        if (cache != null) { cache.setProgressAndStatus(uri, progress, status); }
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        if (cache != null) { cache.setStatus(uri, status); }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) { cache.setPath(uri, path); }
    }

    @Override
    public final boolean isCached(String uri) {
        if (cache != null) { return cache.isCached(uri); }
        return false;
    }

    @Override
    public final CacheState getStatus(String uri) {
        if (cache != null) { return cache.getStatus(uri); }
        return CacheState.NONE;
    }

    @Override
    public final String generatePath(String uri) {
        if (cache != null) { return cache.generatePath(uri); }
        return "";
    }

    @Override
    public final void setFinished(String uri, boolean finished) {
        if (cache != null) { cache.setFinished(uri, finished); }
    }

    /**
     * Stores the listener on the service only; the map keeps the listener set in onCreate or by
     * the loader receiver.
     */
    @Override
    public final void setListener(CacheListener listener) { this.listener = listener; }

    /**
     * Extra keys and the default cache filename, shared with the receivers, the helper services
     * and the broadcasts sent below.
     */
    final static String FILENAME = "com.ixvoro.arro04.extra.FILENAME";
    final static String FILENAME_DEFAULT = "com.ixvoro.arro04_cache.dat";
    final static String FILE = "com.ixvoro.arro04.extra.FILE";

    final static String TO_PATH = "com.ixvoro.arro04.extra.TO_PATH";
    final static String AUDIO_CACHE = "com.ixvoro.arro04.extra.AUDIO_CACHE";

    final static String FROM_URI = "com.ixvoro.arro04.extra.FROM_URI";
    final static String STATUS = "com.ixvoro.arro04.extra.STATUS";

    final static String ERROR_MESSAGE = "com.ixvoro.arro04.extra.ERROR_MESSAGE";
    final static String OVERWRITE = "com.ixvoro.arro04.extra.OVERWRITE";

    final static String AUTOPLAY = "com.ixvoro.arro04.extra.AUTOPLAY";

    /**
     * Worked example: with a.dat current, queueLoad("b.dat") sets nextFilename to b.dat and saves
     * a.dat. The saver receiver then calls loadCache("b.dat"), and the loader receiver makes b.dat
     * current on LOADED. Asking for a.dat again only clears a pending switch and starts nothing.
     */
    public final void queueLoad(String fileName) {
        if (fileName == null || fileName.length() <= 0) { return; }

        if (currentFilename == null || currentFilename.length() == 0) {
            // No cache loaded at the moment.
            loadCache(fileName);
        }
        else if (!fileName.equals(currentFilename)) {
            // Switching to a different cache: save the current one first.
            nextFilename = fileName;
            // nextFilename is set before the save starts. If saveCache returns early because that
            // file is already being saved, the queued load still runs when that save ends.
            saveCache(currentFilename);
        }
        else {
            // Requesting a reload of the cache (we already have it loaded).
            nextFilename = "";
        }
    }

    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) { return; }

        if (cache == null) { return; }

        // A second request for the file already loading is dropped. A different file replaces
        // loadingFilename, so the loader receiver then ignores the earlier load's result. A save
        // in progress does not block a load.
        if (fileName.equals(loadingFilename)) { return; }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra(AudioCacheService.FILENAME, fileName);

        loading = true;
        loadingFilename = fileName;

        startService(intent);

        // Clears a pending switch to this same file so the saver receiver does not start it again.
        if (fileName.equals(nextFilename)) { nextFilename = ""; }
    }

    /**
     * Requests the file specified by the URI to be downloaded
     * and the URI mapped to the file cache path.
     *
     * @param   uri         The URI to download.
     * @param   overWrite   A boolean value; setting this to true
     *                      skips the check to find if a file already
     *                      exists at that URI.
     *
     * @return              True if the download has been scheduled or
     *                      the file is already in the cache, false
     *                      otherwise.
     */

    public final boolean download(String uri, boolean overWrite, boolean autoPlay) {
        // autoPlay plays no part in the decision. It is only carried in the ALREADY_IN_CACHE
        // broadcast, or through FileDownloader to the DOWNLOADED broadcast.
        if (cache == null || uri == null || uri.length() <= 0) { return false; }

        // A cached entry whose file still exists is answered at once with status READY and an
        // ALREADY_IN_CACHE broadcast. If the file is gone, the URL is downloaded again under a
        // freshly generated path.
        if (!overWrite && cache.isCached(uri)) {
            final String path = cache.getPath(uri);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(uri, CacheState.READY);

                Intent intent = new Intent();
                intent.setAction("com.ixvoro.arro04.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.TO_PATH, path);
                intent.putExtra(AudioCacheService.FROM_URI, uri);
                intent.putExtra(AudioCacheService.AUTOPLAY, autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }

        // Nothing is queued while PlaybackFlags.isAvailable() is false; the cached-file shortcut
        // above does not depend on this check.
        if (!PlaybackFlags.isAvailable()) { return false; }

        // Status becomes QUEUED before the downloader starts. The downloader receiver later moves
        // it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        cache.setStatus(uri, CacheState.QUEUED);

        File cacheDir = new File(cache.getCacheDirPath());
        cacheDir.mkdirs();
        // The new target path is stored in the map before the intent reads it back, so the
        // downloader and the map agree on where the file goes.
        cache.setPath(uri, cache.generatePath(uri));

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(AudioCacheService.FROM_URI, uri);
        intent.putExtra(AudioCacheService.TO_PATH, cache.getPath(uri));
        // Only audio is requested, and an HTML response is listed as unacceptable.
        intent.putExtra(FileDownloader.ACCEPT_HEADER, "audio/*");
        intent.putExtra(AudioCacheService.AUTOPLAY, autoPlay);
        intent.putExtra(AudioCacheService.OVERWRITE, false);

        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        intent.putStringArrayListExtra(FileDownloader.UNACCEPTABLE_MIME_TYPES, list);
        startService(intent);

        return true;
    }

    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) { return; }

        CacheState status = cache.getStatus(uri);
        // Only an entry whose status is DOWNLOADING gets a cancel request; a QUEUED entry or one
        // in any other status is left as it is.
        if (status == CacheState.QUEUED) { return; }
        else if (status == CacheState.DOWNLOADING) {
            // The status is not changed here; the downloader's CANCELLED broadcast sets it through
            // the downloader receiver.
            Intent intent = new Intent (FileDownloader.ACTION_CANCEL, null,
                getApplicationContext(), FileDownloader.class);
            intent.putExtra(AudioCacheService.FROM_URI, uri);
            startService(intent);
        }
    }

    /**
     * Deletes the file specified by the URI, and removes the URI from
     * the cache.
     *
     * @param   uri     The URI whose file is to be deleted.
     *
     * @return          True if the URI is cached and the request has
     *                  been accepted.
     */

    public final boolean deleteItem(String uri) {
        if (cache == null) { return false; }

        if (uri == null || uri.length() <= 0) { return false; }

        if (!PlaybackFlags.isAvailable()) { return false; }

        // We don't allow the deletion of files
        // that aren't even cached.

        if (!cache.isCached(uri)) { return false; }

        // From here the call returns true whatever the path holds; an empty path leaves everything
        // unchanged.
        final String path = cache.getPath(uri);

        if (path != null && path.length() > 0) {
            File file = new File(path);

            if (file.exists()) {
                // The file is removed off the calling thread by a DeleteTask running a
                // DeleteRunnable that holds this service, the URL and the path.
                DeleteTask deleter = new DeleteTask(
                    new DeleteRunnable(this, uri, path));
                // Delete the file in a separate thread.

                deleter.execute(path);
            }
            else {
                // When the file is already gone, the entry stays in the map, marked unfinished and
                // READY.
                cache.setFinished(uri, false);
                cache.setStatus(uri, CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Each broadcast below is an implicit intent with CATEGORY_DEFAULT under the service's own
     * action. This one carries an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixvoro.arro04.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILE, "");
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixvoro.arro04.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.FILE, file);
        sendBroadcast(intent);
    }

    /**
     * Puts the message under the FILE key, unlike broadcastErrorMessage, which sends ERROR_MESSAGE
     * and FILE separately.
     */
    final void broadcastFileError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixvoro.arro04.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILE, errorMessage);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.ixvoro.arro04.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME, filepath);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.ixvoro.arro04.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME, filepath);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.ixvoro.arro04.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME, filepath);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixvoro.arro04.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FROM_URI, uri);
        intent.putExtra(AudioCacheService.TO_PATH, filename);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String filename, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.ixvoro.arro04.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FROM_URI, uri);
        intent.putExtra(AudioCacheService.TO_PATH, filename);
        intent.putExtra(AudioCacheService.AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, and the URL travels under FILE rather than
     * FROM_URI.
     */
    final void broadcastStatusChange(String uri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.ixvoro.arro04.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.STATUS, status.name());
        intent.putExtra(AudioCacheService.FILE, uri);
        sendBroadcast(intent);
    }

    /**
     * Reports a removed file with its URL and former path.
     */
    final void broadcastDeleted(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixvoro.arro04.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FROM_URI, uri);
        intent.putExtra(AudioCacheService.TO_PATH, filename);
        sendBroadcast(intent);
    }
}
