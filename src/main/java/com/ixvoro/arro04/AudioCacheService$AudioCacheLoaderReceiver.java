/*
 * Applies the result of a cache load started by AudioCacheService.loadCache. A LOADED broadcast
 * installs the parcelled AudioCacheMap as the service's cache and makes its file current, while
 * CANCELLED and ERROR only forward a notice. Every branch acts only when the broadcast's filename
 * equals the service's loadingFilename, so results for a superseded load are ignored. Each
 * accepted result clears the service's loading state.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * The service that registered this receiver in onCreate; its package-private fields are read
     * and written here directly.
     */
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if("com.ixvoro.arro04.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String path = intent.getStringExtra(AudioCacheService.FILENAME);

            // A null extra or any name other than the pending load fails this check. For example,
            // a late LOADED for a.dat is ignored after loadCache("b.dat") has replaced
            // loadingFilename.
            if(path != null && path.equals(this.service.loadingFilename)) {
                this.service.currentFilename = path;
                this.service.cache = (AudioCacheMap)intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE);
                // If this file was also queued as the next cache to switch to, the queue entry is
                // dropped so the saver receiver does not start the same load again.
                if(path.equals(this.service.nextFilename)) {
                    this.service.nextFilename = "";
                }

                // A listener is attached to the newly installed map before the LOADED notice goes
                // out.
                this.service.cache.setListener(new LoaderCacheListener(this));
                this.service.broadcastLoaded(path);
                this.service.loading = false;
                this.service.loadingFilename = "";
            }
        } else {
            String path;
            if("com.ixvoro.arro04.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                path = intent.getStringExtra(AudioCacheService.FILENAME);
                // On cancel or error, the current cache and currentFilename are left unchanged.
                if(path != null && path.equals(this.service.loadingFilename)) {
                    this.service.broadcastCancelled(path);
                    this.service.loading = false;
                    this.service.loadingFilename = "";
                }
            } else if("com.ixvoro.arro04.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                path = intent.getStringExtra(AudioCacheService.FILENAME);
                if(path != null && path.equals(this.service.loadingFilename)) {
                    this.service.broadcastError();
                    this.service.loading = false;
                    this.service.loadingFilename = "";
                }
            }

        }
    }
}
