/*
 * Turns the AudioCacheMap carried by an intent into bytes through a Parcel and stores them under
 * the requested private file name. The outcome is reported through broadcast, which carries the
 * same file name. Serialising finishes before any file is opened, so a failure while writing to
 * the parcel never leaves a partly written file behind.
 */
package com.ixvoro.arro04;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map it is given, parceled, to the named file in the app's private files on its
 * worker thread, and answers with a SAVED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call with no broadcast at all.
        if (intent == null) { return; }

        String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE);
        // A missing map still answers ERROR, with fileName possibly null, so the requester hears
        // back even when nothing is written.
        if (cache == null) {
            broadcast("com.ixvoro.arro04.AudioCacheSaver.broadcast.ERROR", fileName);
            return;
        }

        byte[] data;
        // The pooled parcel is recycled in finally even if writeToParcel throws, and marshall
        // copies the bytes out before that happens.
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            data = parcel.marshall();
        }
        finally {
            parcel.recycle();
        }

        try {
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            }
            finally {
                // A failure while closing is an IOException too, so it also ends in ERROR instead
                // of SAVED.
                out.close();
            }
        }
        catch (IOException e) {
            broadcast("com.ixvoro.arro04.AudioCacheSaver.broadcast.ERROR", fileName);
            return;
        }
        broadcast("com.ixvoro.arro04.AudioCacheSaver.broadcast.SAVED", fileName);
    }

    /**
     * Both outcomes carry the requested name under FILENAME, so a receiver can tell which save the
     * answer belongs to.
     */
    private void broadcast(String action, String fileName) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME, fileName);
        sendBroadcast(intent);
    }
}
