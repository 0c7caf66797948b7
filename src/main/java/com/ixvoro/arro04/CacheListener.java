/*
 * The callback receives the entry's uri together with the CacheState just stored.
 */
package com.ixvoro.arro04;

/** Told by the cache map whenever an entry's status is set. */
interface CacheListener {
    void onStatusChanged(String uri, CacheState status);
}
