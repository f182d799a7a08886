/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks from string-array resources, and saves a playlist to a file,
 * choosing the job by intent action. Each job reports its result to local receivers through
 * LocalBroadcastManager. Every step records a PlaylistStatus in mStatus and also writes it to a
 * shared preferences file, so the static query helpers can read it from any Context. The playlist
 * last loaded or expanded is held in the static sCurrentPlaylist, and the expand and save jobs
 * read it as their input. Cancel requests arrive in onStartCommand on the main thread while a
 * queued job may be running, and they set flags that the worker checks.
 */
package com.mivorio.dev710560.app877001;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio450612_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.";
    private static final String BROADCAST_ERROR_ACTION = "com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String CANCEL_ACTION = "com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.action.CANCEL";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXPAND_ACTION = "com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.action.EXPAND";
    private static final String FILENAME_EXTRA = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID";
    private static final String LOAD_ACTION = "com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.action.LOAD";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * readStatus and saveStatusPref both store the status enum name under this key, in the
     * preferences file named below.
     */
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
    private static final String PLAYLIST_MANAGER_STATUS_PREF_FILE = "com.mivorio.dev710560.app877001.Audio450612.PlaylistManager";
    private static final String SAVE_ACTION = "com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.action.SAVE";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives any one service instance. broadcastPlaylistLoaded writes it on the
     * worker thread, and callers can also set it through setCurrentPlaylist.
     */
    private static Playlist sCurrentPlaylist;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean mCancelled;
    private volatile Playlist.PlaylistExpander mExpander;
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile PlaylistStatus mStatus;

    public Audio450612_PlaylistManager() {
        super("Audio450612_PlaylistManager");
        // Starts as UNKNOWN in memory only. Nothing is persisted until the first setStatus.
        this.mStatus = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the persisted status rather than mStatus, so it works without a service instance. It
     * returns UNKNOWN when the preferences are null or the key is absent. A stored name that is
     * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if ((prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREF_FILE, 0)) != null && prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            return PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so they rely on onCreate having run first.
        this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Builds an explicit LOAD intent. The max age of 0 turns off the staleness check in
     * loadPlaylist, which only applies when maxAge > 0.
     */
    static Intent loadIntent(Context ctx, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, ctx, Audio450612_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                this.mCancelled = true;
                if (this.mLoader != null) {
                    this.mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.mExpander != null) {
                    this.mExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        // Default outcome for a load with no usable filename. Later branches set their own status.
        PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // When the extra is missing, the max age defaults to 86,400,000 ms, which is 24
                // hours.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                // A null or empty filename is rejected with ERROR_LOADING. An empty name is still
                // put in the error broadcast, but a null one is left out.
                if (filename == null || "".equals(filename)) {
                    setStatus(status);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist2 = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading, so a playlist that did load is
                    // discarded if cancel arrived meanwhile. mExpander may be left over from an
                    // earlier expand job.
                    if (this.mCancelled || ((this.mLoader != null && this.mLoader.isCancelled()) || (this.mExpander != null && this.mExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist2 != null) {
                        if (playlist2 != null) {
                            broadcastPlaylistLoaded(BROADCAST_PLAYLIST_LOADED_ACTION, filename, playlist2);
                        }
                    } else {
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader reported failure without an exception, the
                        // status is still LOADING.
                        broadcastPlaylistNotLoaded(filename, this.mStatus);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a seed playlist from an earlier load, expand or
                // setCurrentPlaylist. Without one, it goes to ERROR_EXPANDING with no id.
                Playlist seedPlaylist = sCurrentPlaylist;
                if (seedPlaylist != null) {
                    String playlistId = seedPlaylist.id;
                    // The four resource ids default to 0, so callers must supply every one.
                    // getStringArray needs a real array resource.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename2 = intent.getStringExtra(FILENAME_EXTRA);
                    // Save after expanding only when the flag is set and the filename is not
                    // empty. A null filename passes this check, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename2) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    // Early cancel check: it returns before any resources are read or an expander
                    // is built.
                    if (this.mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seedPlaylist.id);
                        return;
                    } else {
                        if (seedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                this.mExpander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
                                if (this.mExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copies the key and the repeat, shuffle and load modes from
                                    // the seed, so the expanded playlist keeps the seed's
                                    // settings.
                                    this.mExpander.key = seedPlaylist.key;
                                    this.mExpander.repeatMode = seedPlaylist.repeatMode;
                                    this.mExpander.shuffleMode = seedPlaylist.shuffleMode;
                                    this.mExpander.loadMode = seedPlaylist.loadMode;
                                    // The four arrays are passed side by side, and addTracks
                                    // returns the expander so that build can be chained.
                                    playlist = this.mExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during addTracks or build wins over a playlist that was built.
                    if (this.mExpander != null && this.mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the seed playlist. The next broadcast then
                        // replaces sCurrentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(seedPlaylist);
                        if (playlist != null) {
                            broadcastPlaylistLoaded(BROADCAST_PLAYLIST_EXPANDED_ACTION, null, playlist);
                        }
                        // savePlaylist sets its own statuses, so after this call EXPANDED is
                        // replaced by SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename2);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current now. savePlaylist reports a null playlist or
                // bad filename as ERROR_SAVING.
                savePlaylist(sCurrentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * commit writes the preference at once on the worker thread, so the static helpers read the
     * new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.mStatus = status;
        saveStatusPref(PLAYLIST_MANAGER_STATUS_KEY, status);
    }

    /**
     * The status extra is taken from mStatus, so callers set the status before calling this. The
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(STATUS_EXTRA, this.mStatus.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        this.mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, the status is passed in, and the filename is always added, even when
     * null.
     */
    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        this.mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the playlist as current before sending, so receivers that call getCurrentPlaylist see
     * it. Only its id goes into the intent, so the playlist must not be null.
     */
    private void broadcastPlaylistLoaded(String action, String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory("android.intent.category.DEFAULT");
        sCurrentPlaylist = playlist;
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        this.mBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(FILENAME_EXTRA, filename);
        this.mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Staleness example: start 1,000,000,000 and timestamp 999,000,000 give an age of 1,000,000
     * ms, which is under a one-day maxAge, so the playlist is FRESH. A timestamp later than start
     * gives a negative age and counts as STALE. A maxAge of 0 or less skips the check entirely.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.mLoader = new Playlist.PlaylistLoader();
        if (this.mLoader != null) {
            try {
                long start = System.currentTimeMillis();
                this.mLoader.load(this, filename);
                // Returns null without changing the status. onHandleIntent then sorts out
                // cancellation from failure.
                if (this.mLoader.isCancelled() || this.mLoader.isFailed()) {
                    return null;
                }
                long age = start - this.mLoader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist result = this.mLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Replaces mLoader with one wrapping the playlist. While the status is SAVING, onDestroy
     * leaves this loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.mLoader = new Playlist.PlaylistLoader(playlist);
        if (this.mLoader != null) {
            try {
                this.mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // Only loaders that are pending or running are cancelled, and a save in progress is
        // skipped so that its write is not cut off.
        if (this.mStatus != PlaylistStatus.SAVING && this.mLoader != null && (this.mLoader.isPending() || this.mLoader.isRunning())) {
            this.mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.mExpander != null && (this.mExpander.isPending() || this.mExpander.isRunning())) {
            this.mExpander.cancel();
        }
        super.onDestroy();
    }

    private void saveStatusPref(String statusPrefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREF_FILE, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusPrefKey, status.name());
                // Synchronous write, which keeps the persisted status in step with mStatus for the
                // static readers.
                editor.commit();
            }
        }
    }

    /**
     * The query helpers below all read the persisted status, not this instance's mStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
