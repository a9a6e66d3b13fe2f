/*
 * Plain mutable holder for one cache entry; a new entry is NONE, not cached, with no file and zero
 * progress, and empty() returns such a fresh object on each call.
 */
package com.selvario.kou.dunia_batma;

/**
 * One entry of the offline cache: its state, whether its file is kept, the file and the stored
 * playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    /** The file's name in the cache folder, or a full path for a file elsewhere; "" for none. */
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
