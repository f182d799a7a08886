package com.mivorio.dev710560.app877001;

/**
 * One entry of the audio cache map. Entries are not changed in place: the map replaces an entry
 * with a new one on each change, so an entry fetched earlier keeps the values it had.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem(0, CacheState.NONE, false, "");

    public final int progress;
    public final CacheState state;
    public final boolean cached;
    /** The file's path below the cache directory ("partial path"). */
    public final String fileName;

    CacheItem(int progress, CacheState state, boolean cached, String fileName) {
        this.progress = progress;
        this.state = state;
        this.cached = cached;
        this.fileName = fileName;
    }

    public static CacheItem emptyItem() {
        return EMPTY;
    }
}
