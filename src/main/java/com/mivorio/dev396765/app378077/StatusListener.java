package com.mivorio.dev396765.app378077;

/**
 * Told of every change to an entry of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
