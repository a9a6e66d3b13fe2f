/*
 * Only a holder for the nested callback type; AudioCacheMap.setStatus calls that callback on every
 * status change.
 */
package com.selvario.kou.dunia_batma;

/**
 * Marks a party of the offline cache; its callback reports the status changes of cache entries.
 */
public interface AudioCacheListener {
    interface StatusCallback {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
