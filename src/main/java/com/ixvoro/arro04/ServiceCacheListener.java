/*
 * Adapts CacheListener to AudioCacheService: it keeps the service it was built with and passes
 * each uri and status unchanged to broadcastStatusChange.
 */
package com.ixvoro.arro04;

/**
 * The listener AudioCacheService sets on the map it creates: every status change goes out as a
 * STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        service.broadcastStatusChange(uri, status);
    }
}
