/*
 * Handles the outcome of a save started by AudioCacheService.saveCache and continues any queued
 * cache switch. SAVED, CANCELLED and ERROR each forward a notice and clear the saving state, but
 * only when the broadcast's filename equals the service's savingFilename. Then, whatever the
 * outcome, a non-empty nextFilename set by queueLoad is loaded and cleared. A switch to another
 * cache therefore still goes ahead when saving the old one failed or was cancelled.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if("com.ixvoro.arro04.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String path = intent.getStringExtra(AudioCacheService.FILENAME);
            // A result whose filename is null or differs from savingFilename changes nothing here,
            // not even the queued load.
            if(path != null && path.equals(this.service.savingFilename)) {
                this.service.broadcastSaved(path);
                this.service.saving = false;
                this.service.savingFilename = "";
                // Saving state is cleared first, then the cache queued by queueLoad is requested.
                // loadCache clears nextFilename itself when it starts a load, and the assignment
                // after it also covers the case where loadCache returned early, such as when that
                // file is already loading.
                if(this.service.nextFilename != null && this.service.nextFilename.length() > 0) {
                    this.service.loadCache(this.service.nextFilename);
                    this.service.nextFilename = "";
                }
            }
        } else {
            String path;
            if("com.ixvoro.arro04.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                path = intent.getStringExtra(AudioCacheService.FILENAME);
                if(path != null && path.equals(this.service.savingFilename)) {
                    this.service.broadcastCancelled(path);
                    this.service.saving = false;
                    this.service.savingFilename = "";
                    // Same hand-off as after SAVED: a cancelled save does not hold back the queued
                    // load.
                    if(this.service.nextFilename != null && this.service.nextFilename.length() > 0) {
                        this.service.loadCache(this.service.nextFilename);
                        this.service.nextFilename = "";
                    }
                }
            } else if("com.ixvoro.arro04.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                path = intent.getStringExtra(AudioCacheService.FILENAME);
                if(path != null && path.equals(this.service.savingFilename)) {
                    this.service.broadcastError();
                    this.service.saving = false;
                    this.service.savingFilename = "";
                    // An error also releases the queued load; the error notice itself carries no
                    // filename.
                    if(this.service.nextFilename != null && this.service.nextFilename.length() > 0) {
                        this.service.loadCache(this.service.nextFilename);
                        this.service.nextFilename = "";
                    }
                }
            }

        }
    }
}
