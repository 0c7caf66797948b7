/*
 * Mirrors FileDownloader progress into the service's cache map and re-broadcasts it under the
 * service's own actions. Each action is matched by URL, and only a non-empty URL that the map
 * already contains is acted on, so downloads the map does not track are ignored. DOWNLOADING and
 * DOWNLOADED set the entry's status and forward the target path, and DOWNLOADED also marks the
 * entry finished and passes on the autoplay flag. CANCELLED only records the status, and ERROR
 * records it and sends one of two error notices.
 */
package com.ixvoro.arro04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This test stands alone, so a DOWNLOADING intent also reaches the if-else chain below,
        // where none of the branches match it.
        if("com.ixvoro.arro04.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String url = intent.getStringExtra(AudioCacheService.FROM_URI);
            if(url != null && url.length() > 0 && this.service.cache.contains(url)) {
                String filename = intent.getStringExtra(AudioCacheService.TO_PATH);
                this.service.cache.setStatus(url, CacheState.DOWNLOADING);
                this.service.broadcastDownloading(url, filename);
            }
        }

        if("com.ixvoro.arro04.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String url = intent.getStringExtra(AudioCacheService.FROM_URI);
            if(url != null && url.length() > 0 && this.service.cache.contains(url)) {
                String filename = intent.getStringExtra(AudioCacheService.TO_PATH);
                // The finished flag is set before the DOWNLOADED status. AUTOPLAY defaults to
                // false when the downloader left it out.
                this.service.cache.setFinished(url, true);
                this.service.cache.setStatus(url, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY, false);
                this.service.broadcastDownloaded(url, filename, autoplay);
            }
        } else {
            String url;
            if("com.ixvoro.arro04.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra(AudioCacheService.FROM_URI);
                if(url != null && url.length() > 0 && this.service.cache.contains(url)) {
                    // A cancel only updates the entry's status; this receiver sends no broadcast
                    // of its own for it.
                    this.service.cache.setStatus(url, CacheState.CANCELLED);
                }
            } else if("com.ixvoro.arro04.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra(AudioCacheService.FROM_URI);
                if(url != null && url.length() > 0 && this.service.cache.contains(url)) {
                    this.service.cache.setStatus(url, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(AudioCacheService.ERROR_MESSAGE);
                    // A non-empty message goes out through broadcastFileError, which places it in
                    // the FILE extra; without one, a generic error with an empty FILE is sent.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        this.service.broadcastFileError(errorMessage);
                    } else {
                        this.service.broadcastError();
                    }
                }
            }

        }
    }
}
