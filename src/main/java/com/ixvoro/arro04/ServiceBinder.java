/*
 * Holds the Service reference given at construction, and getService returns that same object on
 * every call.
 */
package com.ixvoro.arro04;

import android.app.Service;
import android.os.Binder;

/**
 * The binder AudioService and AudioCacheService return from onBind. Clients live in the same
 * process, so they take the service itself from it and cast it to the class they bound.
 */
final class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    Service getService() {
        return service;
    }
}
