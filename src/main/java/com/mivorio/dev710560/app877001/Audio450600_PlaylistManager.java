/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the status
 * field and in SharedPreferences, so the static helpers can read it from any context without a
 * service instance. A successful load or expand replaces the static currentPlaylist, and later
 * expand and save requests work on that playlist, so a load normally has to come first. Cancel
 * requests skip the queue in onStartCommand and flag the running loader or expander from the main
 * thread, which is why the shared fields are volatile.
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

public class Audio450600_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREF_KEY = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev710560.app877001.Audio450600.PlaylistManager";
    public static final String PREF_KEY_PREFIX = "com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.";
    private LocalBroadcastManager broadcastManager;
    /**
     * Set once a cancel request arrives, and checked by the load and expand paths after their work
     * returns.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander builder;
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Static, so it outlives a single service instance; it is replaced by a successful load or
     * expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read
     * their status extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio450600_PlaylistManager() {
        super("Audio450600_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio450600_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the loader finished without being cancelled or failing and,
     * when maxAge is positive, the saved copy is recent enough. A cancelled or failed loader that
     * throws nothing returns null and leaves the earlier status in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        try {
            this.fileLoader = new Playlist.PlaylistLoader();
            if (this.fileLoader != null) {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                long now = System.currentTimeMillis();
                this.fileLoader.load(this, filename);
                if (!this.fileLoader.isCancelled() && !this.fileLoader.isFailed()) {
                    // A positive max age rejects saved playlists that are too old or dated in the future
                    long age = now - this.fileLoader.timestamp;
                    // Example: now 10,000 and timestamp 4,000 give age 6,000, which is STALE with
                    // maxAge 5,000; timestamp 12,000 gives age -2,000, which is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist p = this.fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before returning; the caller then sets currentPlaylist
                    // and sends the broadcast.
                    AudioService.onPlaylistLoaded(p);
                    return p;
                }
                return null;
            }
            return null;
        } catch (FileNotFoundException e) {
            // A missing file gets NOT_FOUND, kept apart from other I/O errors, which become
            // ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
        return settings != null && settings.contains(PREF_KEY)
                ? PlaylistStatus.valueOf(settings.getString(PREF_KEY, PlaylistStatus.UNKNOWN.name())) : s;
    }

    public static String getKeyPrefix() {
        return PREF_KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist2) {
        currentPlaylist = currentPlaylist2;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an
        // error broadcast; otherwise the status moves from SAVING to SAVED or ERROR_SAVING, and
        // the broadcast carries the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.fileLoader = new Playlist.PlaylistLoader(playlist);
            if (this.fileLoader != null) {
                try {
                    this.fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    return;
                }
            }
            return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both copies, so the broadcast extras and the static readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows it
     * goes out.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        // The status comes from the field, so callers must call setStatus before this.
        errorIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they reflect the last step
     * recorded by any instance of the service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so nothing can broadcast before onCreate has
        // run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // A save in progress is left to finish; the loader is cancelled by setting its state
        // directly, while the expander has its own cancel.
        if (this.status != PlaylistStatus.SAVING && this.fileLoader != null && (this.fileLoader.isRunning() || this.fileLoader.isPending())) {
            this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to 86,400,000 ms, which is one day; createLoadIntent
                // passes 0 to skip the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist p = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist that finished loading
                // as the cancel arrived is reported as CANCELLED_LOADING and is not stored.
                if (this.cancelled || ((this.fileLoader != null && this.fileLoader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (p != null) {
                    if (p != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = p;
                        resultIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);
                        resultIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        this.broadcastManager.sendBroadcast(resultIntent);
                        return;
                    }
                    return;
                } else {
                    // The status extra is the one loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    Intent resultIntent2 = new Intent();
                    resultIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent2.addCategory("android.intent.category.DEFAULT");
                    resultIntent2.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS", this.status.name());
                    resultIntent2.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(resultIntent2);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist from an earlier load; if there is none,
                // it ends in ERROR_EXPANDING with no id in the broadcast.
                Playlist p2 = currentPlaylist;
                if (p2 != null) {
                    String playlistId = p2.id;
                    // Each of the four ids must name a string array resource; the 0 default names
                    // none, and getStringArray then throws Resources.NotFoundException.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename2 = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME");
                    // A missing filename passes this test; savePlaylist then rejects the null and
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p2.id);
                        return;
                    } else if (p2 != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source id and title and copies its key
                            // and modes, then appends tracks from the four parallel arrays.
                            this.builder = new Playlist.PlaylistExpander(p2.id, p2.title);
                            if (this.builder != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descs = res.getStringArray(descsRes);
                                String[] types = res.getStringArray(typesRes);
                                this.builder.key = p2.key;
                                this.builder.repeatMode = p2.repeatMode;
                                this.builder.shuffleMode = p2.shuffleMode;
                                this.builder.loadMode = p2.loadMode;
                                expanded = this.builder.addTracks(files, titles, descs, types).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // The expander's own cancel flag is checked before its result, so a cancelled
                    // expansion is never stored or broadcast as expanded.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist p2, while currentPlaylist and
                        // the broadcast get the expanded one.
                        AudioService.onPlaylistExpanded(p2);
                        if (expanded != null) {
                            Intent resultIntent3 = new Intent();
                            resultIntent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            resultIntent3.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(resultIntent3);
                        }
                        // Saving starts only after the EXPANDED broadcast, so listeners get that
                        // first and then a SAVED or ERROR broadcast for the file.
                        if (save) {
                            savePlaylist(expanded, filename2);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if none has been loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileLoader != null) {
                this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            // When stopping leads to onDestroy, the cancel is repeated for any loader or expander
            // that is still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
