/*
 * Keeps each track url's cache entry in an access-ordered map capped at cacheSize, evicting the
 * least recently used entry and deleting its file if it is marked cached. Every setter rebuilds
 * the entry through put from the current item, so untouched fields carry over and a changed state
 * reaches statusListener. load and save share one binary layout, and every public method but the
 * constructor and getDirectory locks the map.
 */
package com.mivorio.dev710560.app877001;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache map: one CacheItem per key (a track's url), the files in the cache directory,
 * and its load from and save to a file in the app's files directory. It holds at most cacheSize
 * entries; the least recently used one is dropped past that, and its file deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap();

    /**
     * Hears only changes made through put; load, mergeFrom and evictions do not notify it.
     */
    public PlaylistCacheMonitor.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Keyed by track url in access order, so each get, including the reads in item, moves the
     * entry to the end and the eldest is the least recently used.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int cacheSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insertion, including those of load and mergeFrom; with
                // cacheSize 2, adding a third key makes size 3 and evicts the eldest.
                if (size() <= cacheSize) {
                    return false;
                }
                if (eldest.getValue().cached) {
                    String path = getDirectory() + eldest.getValue().fileName;
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                // The entry goes even when its file could not be deleted.
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // A missing key reads as CacheItem.emptyItem(), so a setter on a new key creates the entry
        // from those defaults.
        return item != null ? item : CacheItem.emptyItem();
    }

    private void put(String key, int progress, CacheItem.CacheState status, boolean cached, String fileName) {
        // The old state is read before the replacement, so the listener hears only a real change,
        // compared by identity.
        CacheItem.CacheState oldStatus = item(key).state;
        items.put(key, new CacheItem(progress, status, cached, fileName));
        if (status != oldStatus && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        return item(key);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return item(key).state;
    }

    public synchronized boolean isCached(String key) {
        return item(key).cached;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = item(key);
        put(key, item.progress, status, item.cached, item.fileName);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = item(key);
        put(key, progress, item.state, item.cached, item.fileName);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        CacheItem item = item(key);
        put(key, progress, status, item.cached, item.fileName);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        put(key, item.progress, item.state, downloaded, item.fileName);
    }

    public synchronized void setPartialPath(String key, String partialPath) {
        CacheItem item = item(key);
        put(key, item.progress, item.state, item.cached, partialPath);
    }

    /** Stores a full path in the cache directory as its partial path. */
    public synchronized void setPath(String key, String path) {
        // Assumes path starts with the directory and only cuts its length off: "/c/a.mp3" with
        // directory "/c/" gives "a.mp3".
        setPartialPath(key, path.substring(getDirectory().length()));
    }

    public synchronized String getPartialPath(String key) {
        return item(key).fileName;
    }

    public synchronized String getFilePath(String key) {
        return getDirectory() + item(key).fileName;
    }

    /** The cache directory, ending in a separator. */
    public String getDirectory() {
        Context context = MivorioApplication.getAppContext();
        // Falls back to the internal cache dir when there is no external one; looked up on each
        // call, so partial paths resolve against whichever is current.
        File directory = context.getExternalCacheDir();
        if (directory == null) {
            directory = context.getCacheDir();
        }
        return directory.getAbsolutePath() + File.separator;
    }

    /** A name in the cache directory for the key's file that no file has yet. */
    public synchronized String createPartialPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        String partialPath = name;
        // Only files on disk are checked, not other entries' names: with song.mp3 present the name
        // becomes 1_song.mp3, then 2_song.mp3.
        for (int i = 1; new File(getDirectory() + partialPath).exists(); i++) {
            partialPath = i + "_" + name;
        }
        return partialPath;
    }

    /** Copies every entry of the other map into this one, replacing the entries it holds too. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // Entries from other keep its order and become the most recent here; the same
            // CacheItem objects are then shared by both maps.
            items.putAll(other.items);
        }
    }

    public synchronized void load(Context context, String filename, Cancellable task) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            // Layout: an int count, then per entry the key, progress int, state name, cached
            // boolean and file name; a cancel stops early, keeping the entries read so far.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String key = in.readUTF();
                items.put(key, new CacheItem(in.readInt(), CacheItem.CacheState.valueOf(in.readUTF()),
                        in.readBoolean(), in.readUTF()));
            }
        } finally {
            in.close();
        }
    }

    /** Nothing is written when the task is cancelled. */
    public synchronized void save(Context context, String filename, Cancellable task) throws IOException {
        // The whole map is written to memory first, so the file is opened, and replaced, only
        // after a save that was not cancelled.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (task.isCancelled()) {
                return;
            }
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeInt(item.progress);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.cached);
            data.writeUTF(item.fileName);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
    }
}
