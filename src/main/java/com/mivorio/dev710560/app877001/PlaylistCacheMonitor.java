package com.mivorio.dev710560.app877001;

/**
 * The offline audio cache as the screens hold it, with the listener that AudioCacheMap tells of
 * each status change.
 */
public interface PlaylistCacheMonitor {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
