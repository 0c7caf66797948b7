/*
 * Loads the cache map saved under the file name in each request and replies by broadcast.
 * onHandleIntent runs on the service's worker thread and passes the name to readCache. readCache
 * reads the file and unparcels it through AudioCacheMap.CREATOR. broadcast then sends LOADED with
 * the map, or ERROR without it, and both replies carry the file name.
 */
package com.ixvoro.arro04;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map, parceled by AudioCacheSaver, from the named file in the app's private files
 * on its worker thread, and answers with a LOADED broadcast carrying the map, or with ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no file name to load or reply to, so no broadcast is sent.
        if (intent == null) { return; }

        String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
        AudioCacheMap cache;
        try {
            // The FileNotFoundException catch has to come before the IOException one, because it
            // is a subclass of it.
            cache = readCache(fileName);
        }
        catch (FileNotFoundException e) {
            // No cache was saved under this name yet: the service starts from an empty map, and
            // its next save creates the file.
            cache = new AudioCacheMap();
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException covers damaged file contents, such as a status name that
            // CacheState.valueOf rejects.
            broadcast("com.ixvoro.arro04.AudioCacheLoader.broadcast.ERROR", fileName, null);
            return;
        }
        broadcast("com.ixvoro.arro04.AudioCacheLoader.broadcast.LOADED", fileName, cache);
    }

    private AudioCacheMap readCache(String fileName) throws IOException {
        InputStream in = openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Parcel.unmarshall takes a single array, so the whole file is gathered into memory
            // first.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        finally {
            in.close();
        }

        byte[] data = bytes.toByteArray();
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // After unmarshall the position is at the end of the data, so it must be rewound
            // before reading.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        }
        finally {
            // Returns the Parcel to its pool even when createFromParcel throws.
            parcel.recycle();
        }
    }

    private void broadcast(String action, String fileName, AudioCacheMap cache) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME, fileName);
        if (cache != null) { intent.putExtra(AudioCacheService.AUDIO_CACHE, cache); }
        sendBroadcast(intent);
    }
}
