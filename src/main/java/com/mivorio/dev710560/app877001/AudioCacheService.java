/*
 * Keeps one AudioCacheMap of audio entries as the current cache and drives the loader, saver,
 * downloader and updater services by intent. It reacts to their local broadcasts by updating entry
 * states and re-broadcasting AudioCache events to the rest of the app. A static registry maps
 * cache filenames to maps, so a map can be found by filename and can outlive one service instance.
 * Each queued download raises a foreground counter and joins a pending set. DOWNLOADED, CANCELLED
 * and ERROR broadcasts for a pending URI lower the counter, and at zero the cache is saved if
 * changed and the notification is removed. Unsaved state is judged by comparing the time of the
 * last status change with the start time of the last finished save.
 */
package com.mivorio.dev710560.app877001;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistCacheMonitor {
    /**
     * Static registry keyed by cache filename, created lazily in registerCache as a
     * ConcurrentHashMap. Because it is static it outlives any one service instance, which is why
     * onDestroy walks it to detach this service's listeners from every map it holds.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * One id serves both the NotificationChannel made in onCreate and the builder in
     * getNotificationBuilder, so the download notification always posts to that channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Passed as the first constructor argument wherever this service creates an AudioCacheMap: in
     * the constructor, onCreate and setCurrentKey.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises foregroundCount by one and posts under the fixed id
     * R.id.audio_download_notification, so repeated calls update one notification instead of
     * adding more. The count must later be lowered once per call, by releaseForeground or by a
     * receiver's completion branch.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Removes the notification only when the count reaches zero, and clamps it there so an extra
     * release cannot leave it negative. Example: two queued downloads give 2; one release leaves 1
     * and the notification stays, a second leaves 0 and stopForeground(true) removes it. Unlike
     * the receivers' completion branches, this path does not call saveIfChanged.
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            stopForeground(true);
        }
    }

    /**
     * A null or empty filename is ignored. A non-null map is stored under the filename and
     * replaces any earlier one. A null map removes the entry, so registerCache(name, null) is how
     * a name is dropped.
     */
    public static void registerCache(String filename, AudioCacheMap currentCache) {
        if (filename == null || filename.length() <= 0) {
            // not valid
        } else {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (currentCache != null) {
                    cacheMaps.put(filename, currentCache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, when the registry has not been created yet, or
     * when nothing is stored under the name. setCurrentKey and the loader receiver read null as
     * "create a new map" or "merge source already gone".
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Filename of the map now held in cache, empty until a key is set. download sends it as
     * AUDIO_CACHE_FILENAME, which lets the downloader receiver tell whether a broadcast belongs to
     * the current cache.
     */
    private String currentKey = "";
    /**
     * Key of a load waiting for a save to end. The saver receiver starts it after SAVED, CANCELLED
     * or ERROR, and startLoader and the loader receiver clear it once that key has been started or
     * loaded.
     */
    private String pendingLoadKey = "";

    /**
     * loaderFilename holds the key being loaded, so a second request for the same key is dropped
     * until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast clears it. A request for a
     * different key starts another loader and overwrites the record. Before onCreate the field is
     * null, and key.equals(null) is simply false.
     */
    final void startLoader(String key) {
        if (key == null || key.length() <= 0) {
            // not valid
        } else if (key.equals(loaderFilename)) {
            // already running
        } else {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.FILENAME", key);
            loaderFilename = key;
            startService(intent);
            if (key.equals(pendingLoadKey)) {
                // not pending anymore, started
                pendingLoadKey = "";
            }
        }
    }

    /**
     * Writes a true flag into the private preferences file named after this class, under
     * "notfound_" plus the key. Example: key "rock.json" gives "notfound_rock.json". isNotFound
     * reads the same name, and mergeAndDelete skips such keys. apply() writes to disk in the
     * background, but the in-memory value is visible to the next read at once.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            // not valid
        } else {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    String prefsKey = "notfound_" + key;
                    prefsEditor.putBoolean(prefsKey, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Only one save per key runs at a time. saverFilename holds the key being saved until the
     * saver receiver clears it on SAVED, CANCELLED or ERROR. The map is registered first, so the
     * filename carried by the intent resolves to this map through getCache.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) {
            // not valid
        } else if (cache == null) {
            // not valid
        } else if (key.equals(saverFilename)) {
            // already running
        } else {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(key, cache);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.FILENAME", key);
            saverFilename = key;
            // The time is taken when the save starts, not when it ends. A status change made while
            // the saver runs therefore has a later lastChangeTime and still counts as unsaved
            // after SAVED copies this value into lastSaveTime.
            saverStartTime = System.currentTimeMillis();
            // On API 26 and later a service started this way is expected to call startForeground
            // soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The map that every public accessor and every receiver works on. It is built in the
     * constructor, may be swapped by setCurrentKey or a merge load, and becomes null in onDestroy,
     * which is why the public methods check it for null.
     */
    private AudioCacheMap cache;
    /**
     * Outside listener called after the STATUS_CHANGE broadcast in cacheStatusListener. While it
     * is null, only the broadcast is sent.
     */
    private PlaylistCacheMonitor.StatusListener statusListener;

    private void setCurrentKey(String key, boolean copyOldChanges) {
        // With no map registered under the key, a new one is created, registered and filled by
        // a loader. Otherwise the registered map is reused and rewired to this service's
        // listeners.
        AudioCacheMap registeredCache = getCache(key);
        if (registeredCache == null) {
            AudioCacheMap oldCache = cache;
            // The fresh map gets this service's delete and status listeners, and it is registered
            // before the loader starts, so the key resolves to this map while the load is running.
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            if (copyOldChanges && oldCache != null) {
                // keep edits made before any key was set
                cache.mergeFrom(oldCache);
            }
            registerCache(key, cache);
            // startLoader drops the request if a load of the same key is already recorded in
            // loaderFilename.
            startLoader(key);
        } else {
            registeredCache.deleteListener = deleteListener;
            registeredCache.statusListener = cacheStatusListener;
            // Merging only when the registered map is a different object stops a map from being
            // merged into itself when the same key is set again.
            if (copyOldChanges && cache != null && registeredCache != cache) {
                // need to copy before overwriting
                registeredCache.mergeFrom(cache);
            }
            cache = registeredCache;
        }
        // currentKey is assigned after cache already points at the map for the key, so the two
        // fields always describe the same cache when this method returns.
        currentKey = key;
    }

    /**
     * Returns false for a null or empty key without opening preferences. Otherwise it returns the
     * flag written by markNotFound, defaulting to false.
     */
    private static boolean isNotFound(Context context, String key) {
        boolean result = false;
        if (key == null || key.length() <= 0) {
            // not valid
        } else {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                String prefsKey = "notfound_" + key;
                result = prefs.getBoolean(prefsKey, false);
            }
        }
        return result;
    }

    /**
     * Starts a save of the current map only when a status change is newer than the last finished
     * save. If a save of the same key is still running, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // save
            long sinceTime = System.currentTimeMillis();
            startSaver(currentKey, cache);
        } else {
            // no change
        }
    }

    /**
     * Four cases. With no map yet, the key is set up without merging. With the same key already
     * open, nothing happens. With no current key, the key is adopted and edits made so far are
     * kept. With another key open, that cache is saved first and then replaced without merging.
     * Example: with currentKey "a", openFile("b") starts a save of "a", then creates a map for "b"
     * and starts its loader.
     */
    public final void openFile(String key) {
        if (key.length() <= 0) {
            // invalid
        } else if (cache == null) {
            // setting up from scratch
            setCurrentKey(key, false);
        } else if (key.equals(currentKey)) {
            // already open
        } else if (currentKey == null || currentKey.length() <= 0) {
            // no current
            setCurrentKey(key, true);
        } else {
            // save old and load new
            persistCurrent();
            setCurrentKey(key, false);
        }
    }

    /**
     * Used by download in place of starting a downloader when the file is already on disk. It
     * carries the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app877001.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader broadcasts. An event concerns the current map when its
     * AUDIO_CACHE_FILENAME equals currentKey or the map has an entry for the URI. For other
     * caches, only the DOWNLOADED branch acts, by passing the result to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if audio cache filename is set, match it vs currentKey
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.AUDIO_CACHE_FILENAME");
            // A null extra never matches. An empty extra matches only while currentKey is also
            // empty.
            boolean sameCache = (audioCacheFileName != null && audioCacheFileName.equals(currentKey));

            if ("com.mivorio.dev710560.app877001.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FROM_URI");
                boolean contains = false;
                if (fromUri != null && fromUri.length() > 0) {
                    // The URI must be non-empty before the map is consulted, and either a matching
                    // cache filename or an existing entry is enough.
                    if (sameCache || cache.hasEntry(fromUri)) {
                        contains = true;
                    }
                }
                if (contains) {
                    String toFile = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The URI may already be in the set from download. The set keeps each value
                    // once, so adding it again changes nothing, while a download this map knows
                    // about but did not queue becomes pending here.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toFile);
                }
            }

            if ("com.mivorio.dev710560.app877001.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cache.hasEntry(fromUri)) {
                        String toFile = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.TO_PATH");

                        // The entry is flagged downloaded before its status turns DOWNLOADED, so
                        // anything reacting to the status change sees the flag already set.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The PendingIntent came with the download intent and is fired here once
                        // the file is complete. A cancelled PendingIntent is ignored.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // Pending state must be read before the URI is removed from the set below,
                        // because isPending would return false afterwards.
                        boolean pendingDownload = (sameCache || isPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toFile);
                        // Only downloads counted by this service lower foregroundCount. The last
                        // one to finish triggers a save of changed state and then removes the
                        // notification.
                        if (pendingDownload) {
                            // this was one of ours
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the download was tagged with another cache filename, even if
                    // the current map was also updated above. That other cache is updated by
                    // AudioCacheUpdater, and nothing is sent if the filename, URI or path is
                    // empty.
                    if (! sameCache) {
                        // need to update other cache
                        String toFile = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.TO_PATH");
                        if (audioCacheFileName != null && ! audioCacheFileName.isEmpty()
                                && fromUri != null && ! fromUri.isEmpty()
                                && toFile != null && ! toFile.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev710560.app877001.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including TO_PATH and AUTOPLAY_INTENT,
                                // are copied first, and the specific keys below are then written
                                // over them.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            if (cache.hasEntry(fromUri)) {
                                // autoplay was already handled above for this entry
                                updateIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                            }
                            updateIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            // The URI and path go under KEY and PATH as well, the names the
                            // updater receiver below reads from its SAVED broadcast.
                            updateIntent.putExtra("com.mivorio.dev710560.app877001.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev710560.app877001.extra.PATH", toFile);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Updates the foreground notification with the file name and byte progress of a
            // download this map knows about. The map itself is not changed.
            if ("com.mivorio.dev710560.app877001.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FROM_URI");
                boolean contains = false;
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cache.hasEntry(fromUri)) {
                        contains = true;
                    }
                }
                if (contains) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev710560.app877001.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev710560.app877001.extra.TOTAL_BYTES", 0L);
                    String toFile = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.TO_PATH");
                    String outputFilename = "";
                    if (toFile != null) {
                        // The name is cut after the last forward slash, or after the last
                        // backslash if there is none. Example: "/data/cache/song.mp3" gives
                        // "song.mp3", and a name without any slash is used whole.
                        int slash = toFile.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toFile.lastIndexOf('\\');
                        }
                        if (slash < 0) {
                            outputFilename = toFile;
                        } else {
                            outputFilename = toFile.substring(slash + 1);
                        }
                    }
                    // The shared builder keeps its title, icon and ongoing flag, so only the text
                    // and progress change. Posting under the foreground id replaces the existing
                    // notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(outputFilename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancelled download is marked CANCELLED. If this service counted it, it gives back
            // its foreground share like a finished one, but no DOWNLOADED broadcast is sent and
            // autoplay does not fire.
            if ("com.mivorio.dev710560.app877001.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FROM_URI");
                boolean contains = false;
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cache.hasEntry(fromUri)) {
                        contains = true;
                    }
                }
                if (contains) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean pendingDownload = (sameCache || isPending(fromUri));
                    if (pendingDownload) {
                        // this was one of ours
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // An error marks the entry ERROR and informs listeners, then releases the foreground
            // share for a pending URI in the same way as the CANCELLED branch.
            if ("com.mivorio.dev710560.app877001.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FROM_URI");
                boolean contains = false;
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cache.hasEntry(fromUri)) {
                        contains = true;
                    }
                }
                if (contains) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded under the FILE extra of the AudioCache
                    // ERROR broadcast. Without a message, broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev710560.app877001.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev710560.app877001.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean pendingDownload = (sameCache || isPending(fromUri));
                    if (pendingDownload) {
                        // this was one of ours
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the current map under currentKey before saving it, so the map stays reachable by
     * that filename after setCurrentKey moves cache to another key.
     */
    private void persistCurrent() {
        registerCache(currentKey, cache);
        saveCache(currentKey);
    }

    /**
     * All three hold System.currentTimeMillis values and start at 0. A new service therefore
     * counts as unchanged until its first status change, load or merge.
     */
    private long lastSaveTime = 0L;
    private long lastChangeTime = 0L;
    private long saverStartTime = 0L;

    /**
     * The comparison is strictly greater. Example: lastSaveTime 5000 and lastChangeTime 5000 gives
     * false, while lastChangeTime 5001 gives true.
     */
    private boolean hasChangedSinceSave() {
        boolean changedSinceSave = (lastChangeTime > lastSaveTime);
        return changedSinceSave;
    }

    /**
     * Set in onCreate. The progress branch of the downloader receiver posts through it.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so text or progress set for one notification carries into the next
     * build until it is changed. download sets empty text before each foreground start. The
     * ongoing and only-alert-once flags keep progress updates from alerting again or being swiped
     * away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * URIs this service counts toward foregroundCount. The field is null whenever the set would be
     * empty, since every removal that empties it sets it back to null, so isPending checks for
     * null first.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Number of downloads holding the foreground notification. It is raised by showForeground,
     * lowered by releaseForeground and the completion branches, and clamped at zero.
     */
    private int foregroundCount;
    /**
     * Obtained in onCreate. Every broadcast method and the receiver registrations depend on it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set on every map this service creates or adopts. A successful deletion becomes a DELETED
     * broadcast. A failed one becomes an ERROR broadcast whose text is the unable_to_delete_file
     * string formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, errorMessage);
            }
        }
    };

    /**
     * Set as the statusListener of each map this service uses. Each change stamps lastChangeTime,
     * which is what makes hasChangedSinceSave true and lets saveIfChanged start a save. It then
     * broadcasts STATUS_CHANGE and calls the outside listener if one is set.
     */
    private PlaylistCacheMonitor.StatusListener cacheStatusListener = new PlaylistCacheMonitor.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fileName, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * The filename can differ from currentKey when a SAVE_CACHE intent names one, yet the map
     * saved is always the current one.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Any broadcast whose filename differs from saverFilename is ignored, so only the save started
     * by startSaver is tracked. All three outcomes clear saverFilename so the next save can start,
     * and all three start a waiting load. Only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // Example: the save starts at 1000, a status changes at 1200 and SAVED arrives
                    // at 1500. lastSaveTime becomes 1000 and lastChangeTime stays 1200, so the
                    // change is still unsaved.
                    lastSaveTime = saverStartTime;
                    broadcastSaved(filename);
                    saverFilename = "";

                    // start pending load if saved
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app877001.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastCancelled(filename);
                    saverFilename = "";

                    // start pending load if saved
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app877001.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastError();
                    saverFilename = "";

                    // start pending load if saved
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Key of the running save, or empty when none. It is set empty in onCreate and onDestroy as
     * well as by the saver receiver.
     */
    private String saverFilename;

    /**
     * Tells app listeners that a save of this filename finished. It is sent only for the save this
     * service tracked.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app877001.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current key and after a merge load, with the loaded
     * filename.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app877001.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app877001.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so listeners get neither a file nor a text
     * for these errors.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app877001.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, the text goes under ERROR_MESSAGE and the key under FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app877001.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app877001.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app877001.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatusChanged(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app877001.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, for example "DOWNLOADED", so listeners compare
        // names or convert them back with CacheState.valueOf.
        intent.putExtra("com.mivorio.dev710560.app877001.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev710560.app877001.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app877001.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader broadcasts. MERGE_AND_DELETE broadcasts come from mergeAndDelete
     * and merge another cache into the current one. All others concern the load recorded in
     * loaderFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Example of a merge: with current "b", merging "a" makes the loaded "a" map
                    // absorb b's in-memory entries. That map becomes cache and is registered under
                    // "b". The "a" file is deleted, marked not found, and removed from the
                    // registry under "a".
                    if (intent.getBooleanExtra("com.mivorio.dev710560.app877001.extra.MERGE_AND_DELETE", false)) {
                        if (filename.equals(currentKey)) {
                            // the current item is not merged into itself
                        } else {
                            AudioCacheMap registeredCache = getCache(filename);
                            if (registeredCache == null) {
                                // already deleted
                            } else {
                                registeredCache.deleteListener = deleteListener;
                                registeredCache.statusListener = cacheStatusListener;
                                if (registeredCache != cache && cache != null) {
                                    // need to copy current before overwriting
                                    registeredCache.mergeFrom(cache);
                                }
                                cache = registeredCache;
                                // Re-registering under currentKey makes the merged map the one
                                // that persistCurrent and later saves find under the current
                                // filename.
                                registerCache(currentKey, cache);

                                // the merged file is no longer needed
                                File file = getFileStreamPath(filename);
                                String fileName = file.getAbsolutePath();
                                boolean exists = file.exists();
                                if (exists) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // nothing needed
                                        }
                                    });
                                    deleteTask.execute(fileName);
                                }

                                // The not-found mark makes any later mergeAndDelete for this name
                                // return without starting another load.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamping a change makes hasChangedSinceSave true, so the merged
                                // content is written by the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentKey)) {
                        // Because copyOldChanges is true, edits made while the load ran are merged
                        // into the registered map if it is now a different object than cache.
                        setCurrentKey(filename, true);
                        if (filename.equals(pendingLoadKey)) {
                            // not pending anymore, started
                            pendingLoadKey = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFilename = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app877001.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.mivorio.dev710560.app877001.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FILENAME");
                // For a merge load, a missing file is only remembered and no error is broadcast.
                // For the tracked normal load, the error is broadcast and the loader record is
                // freed.
                if (intent.getBooleanExtra("com.mivorio.dev710560.app877001.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            } else if ("com.mivorio.dev710560.app877001.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FILENAME");
                // A failed merge load sends nothing and leaves loaderFilename as it was.
                if (intent.getBooleanExtra("com.mivorio.dev710560.app877001.extra.MERGE_AND_DELETE", false)) {
                } else if (filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which writes a download into a cache other than the
     * current one. For a pending key, each outcome removes the key and releases its foreground
     * share like the downloader branches. SAVED also fires autoplay and broadcasts DOWNLOADED
     * whether or not the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    if (isPending(key)) {
                        // this was one of ours
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev710560.app877001.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // this was one of ours
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app877001.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // this was one of ours
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The four receivers are created and registered in onCreate, and unregistered and set to null
     * in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loaderFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A map exists from construction, before any key is opened. The first openFile then finds no
     * current key and merges this map's edits into the map for the key.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed before the receiver registrations below and before any broadcast method is
        // called.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The LOW importance channel makes no sound,
        // and the settings hide it from the lock screen and turn off the badge, lights and
        // vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The constructor already made a map. The check also replaces the shared
        // AudioCacheMap.EMPTY_MAP, so the listener set next is never put on that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered only while its field is null, and each filter
        // lists every action its onReceive handles.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev710560.app877001.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev710560.app877001.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // saverFilename and loaderFilename start empty here, so the later equals checks
                // compare incoming filenames against a string.
                saverFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev710560.app877001.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loaderFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no broadcast reaches a handler after cache is set to
        // null below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must start before cache becomes null, because startSaver does nothing for a
        // null map.
        saveIfChanged();

        // Listeners are detached because the maps can stay in the static registry after this
        // service is gone, and they must not call back into it.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap registered : cacheMaps.values()) {
                if (registered.statusListener == cacheStatusListener) {
                    registered.statusListener = null;
                }
                if (registered.deleteListener == deleteListener) {
                    registered.deleteListener = null;
                }
            }
        }
        // From here on, the public accessors return their empty defaults, and download releases
        // its foreground share and returns false.
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only start the service. SAVE_CACHE and LOAD_CACHE fall back to
        // currentKey when no FILENAME is given. DOWNLOAD and DELETE pass their extras to download
        // and deleteCachedFile.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev710560.app877001.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev710560.app877001.AudioCache.action.SAVE_CACHE")) {
            String filenameOfCCache = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FILENAME");
            if ((filenameOfCCache == null || filenameOfCCache.length() == 0)
                    && currentKey != null && currentKey.length() > 0) {
                filenameOfCCache = currentKey;
            }
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
            // finished save. Without it, the save always starts. Example: lastChangeTime 3000 and
            // lastSaveTime 4000 skips the save.
            if (intent.getBooleanExtra("com.mivorio.dev710560.app877001.extra.ONLY_IF_CHANGED", false) && ! hasChangedSinceSave()) {
                // not changed since last save
            } else {
                saveCache(filenameOfCCache);
            }
        } else if (action.equals("com.mivorio.dev710560.app877001.AudioCache.action.LOAD_CACHE")) {
            String filenameOfCCache = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FILENAME");
            if ((filenameOfCCache == null || filenameOfCCache.length() == 0)
                    && currentKey != null && currentKey.length() > 0) {
                filenameOfCCache = currentKey;
            }
            startLoader(filenameOfCCache);
        } else if (action.equals("com.mivorio.dev710560.app877001.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev710560.app877001.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev710560.app877001.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FROM_URI"));
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    /**
     * This is called if the service is currently running and the user has
     * removed a task that comes from the service's application.
     *
     * @param rootIntent Intent
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when there is a low memory state.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called when all clients have unbound with unbindService().
     *
     * @param intent Intent
     * @return true so that the service's onRebind(Intent)
     * method is later called when new clients bind to it
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * These setters write only into the current map and do nothing while cache is null, as after
     * onDestroy.
     */
    public final void updateProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void updateItem(String key, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Sets only the downloaded flag. Unlike the DOWNLOADED broadcast branch, it leaves the status
     * unchanged.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Starts a download with no overwrite and no autoplay, and returns download's result.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Downloads by key (e.g. url or track)
     *
     * @param key          file key
     * @param overwrite    the same file is replaced if downloaded before
     * @param autoPlay     will autoplay
     * @param autoPlayIntent a PendingIntent for autoplay
     * @return             success or failure to queue the download, not necessarily the download.
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URI that is already pending returns true at once, before showForeground, so repeated
        // requests neither raise foregroundCount nor start a second downloader.
        if (isPending(key)) {
            return true;
        }
        // Every call that gets past the pending check raises foregroundCount and shows the
        // notification. Calls that then return early because the item is already
        // cached, the key is empty or the device is offline lower it again.
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());
        if (cache == null) {
        } else if (key == null || key.length() <= 0) {
        } else {
            // A cached entry whose file is still on disk is reported READY and ALREADY_IN_CACHE
            // without downloading. If the file is gone, the code falls through and downloads it
            // again.
            if (overwrite || ! cache.isCached(key)) {
                // Ok we're going to download the file now
            } else {
                // not overwrite and already here
                String localFile = cache.getFilePath(key);
                boolean file = new File(localFile).exists();
                if (file) {
                    cache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, localFile);
                    releaseForeground();
                    return true;
                }
            }
            // While offline, the entry keeps its previous status, and false tells the caller that
            // nothing was queued.
            if (!NetworkState.isOnline()) {
                // not online, so leave it
                releaseForeground();
                return false;
            }
            // The entry is marked QUEUED, the cache directory is created, and a partial path is
            // recorded before the downloader is started.
            cache.setStatus(key, CacheItem.CacheState.QUEUED);
            (new File(cache.getDirectory())).mkdirs();
            String partialPath = cache.createPartialPath(key);
            cache.setPartialPath(key, partialPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.TO_PATH", cache.getFilePath(key));
            intent.putExtra("com.mivorio.dev710560.app877001.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", autoPlay);
            // currentKey travels with the download, so its broadcasts can still be matched to this
            // cache, or routed to the updater, after another cache is opened.
            intent.putExtra("com.mivorio.dev710560.app877001.extra.AUDIO_CACHE_FILENAME", currentKey);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                intent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            intent.putExtra("com.mivorio.dev710560.app877001.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev710560.app877001.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // foregroundCount stays raised from here until a DOWNLOADED, CANCELLED or ERROR
            // broadcast for this URI lowers it.
            addPendingDownload(key);
            return true;
        }
        // Reached with a null cache or a null or empty key. The foreground share taken above is
        // given back.
        releaseForeground();
        return false;
    }

    /**
     * Returns true whenever the key is cached, even if the path is empty and nothing is done. When
     * the file exists, deletion runs in a FileDeleteTask and only its callback resets the entry
     * and broadcasts. A file already missing from disk is reset at once without any broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        if (cache == null) {
        } else if (key == null || key.length() <= 0) {
        } else if (cache.isCached(key)) {
            // we have this file
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                boolean file = new File(path).exists();
                if (file) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // The entry stays in the map after deletion, marked not downloaded
                                // and READY.
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(key, errorMessage);
                            }
                        }
                    }
                    );
                    deleteTask.execute(path);
                } else {
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            // not in cache
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL intent, and other states are left alone.
     * currentKey and a timestamp go with it, as with a download.
     */
    public final void cancelDownload(String key) {
        if (cache == null) {
        } else if (key == null || key.length() <= 0) {
        } else {
            CacheItem.CacheState status = cache.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev710560.app877001.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev710560.app877001.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev710560.app877001.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Skips empty keys, keys marked by markNotFound and the current key. Every other key is loaded
     * by a separate loader service.
     */
    public final void mergeAndDelete(String key) {
        // copy from loaded map to in-memory version, then delete the old one
        if (key.length() <= 0) {
            // not valid
        } else if (isNotFound(this, key)) {
            // not cached
        } else if (key.equals(currentKey)) {
            // this is the current item
        } else {
            // The MERGE_AND_DELETE flag routes the resulting LOADED broadcast to the merge branch
            // of the loader receiver, which does the merge, the file deletion and the not-found
            // mark.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.FILENAME", key);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * This getter and the ones after it return an empty default while cache is null: an empty
     * string for paths and the directory, false for checks, and CacheItem.emptyItem() for items.
     */
    public final String getFilePath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(key);
        }
        return result;
    }

    public final String getPartialPath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getPartialPath(key);
        }
        return result;
    }

    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    public final boolean hasEntry(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasEntry(key);
        }
        return result;
    }

    public final boolean isCached(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(key);
        }
        return result;
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.emptyItem();
    }

    /**
     * Returns false for a null key, and whenever the set is null, which is the case every time no
     * download is pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }
}
