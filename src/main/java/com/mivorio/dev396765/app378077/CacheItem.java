package com.mivorio.dev396765.app378077;

/**
 * One entry of the audio cache: whether the track's file is cached, where, its state and the
 * stored playback progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
