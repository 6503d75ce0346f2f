package com.mivorio.dev396765.app378077;

/**
 * Implemented by AudioCacheService; type of the field each activity drops when the cache service
 * disconnects.
 */
public interface TrackInfoTask {
}
