/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome to in-app listeners through LocalBroadcastManager. Callers build
 * intents from the action and extra constants and receive BROADCAST_* intents that carry a
 * filename, a playlist id or a status name. Every state change goes through setStatus, which keeps
 * the status in a volatile field and also commits it to private SharedPreferences, so the static
 * helpers such as getStatus can answer from any component. The loaded or expanded playlist is held
 * in a static field that EXPAND and SAVE read, so a load has to succeed before either can do
 * anything useful. CANCEL is handled in onStartCommand on the main thread, where it flags the
 * running loader or expander.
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
import java.util.concurrent.TimeUnit;

public class Audio450604_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.";
    private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev710560.app877001.PlaylistManager.";

    static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.broadcast.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of the latest load or save, so that onStartCommand and onDestroy can mark
     * it cancelled from the main thread while it runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so every later load or expand on this service
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The preferences file is named after ACTION_PREFIX without its trailing dot.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);
    private static final String STATUS_PREFERENCE = "STATUS";
    private static final String EMPTY_STRING = "";

    public Audio450604_PlaylistManager() {
        super("Audio450604_PlaylistManager");
    }

    public static String getActionPrefix() {
        return (ACTION_PREFIX);
    }

    /**
     * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist, so a saved
     * playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio450604_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return (intent);
    }

    /**
     * Reads the persisted status instead of a service field, so it works when no service instance
     * is running. It returns UNKNOWN when nothing has been stored yet, and PlaylistStatus.valueOf
     * throws if the stored name is not one of the enum's constants.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Shared between the service and the rest of the app through the static accessors. Loading or
     * expanding replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A SAVE also stores its PlaylistLoader in loader. While saving, the loader is therefore
        // left alone, and it is marked cancelled only when a load is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a 24-hour limit; createLoadIntent supplies 0, which
                // disables the limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        TimeUnit.HOURS.toMillis(24));
                Playlist playlist = null;
                if ((filename != null) && !EMPTY_STRING.equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation wins even when loading produced a playlist, because CANCEL can
                // arrive on the main thread while the load runs here. Any one of the three flags
                // is enough.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The broadcast carries whatever status loadPlaylist left, such as STALE,
                // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without an
                // exception.
                if (playlist == null) {
                    Intent replyIntent = new Intent();
                    replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    replyIntent.putExtra(EXTRA_STATUS, status.name());
                    replyIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(replyIntent);
                }
                else if (playlist != null) {
                    // Notify anyone who's listening that a playlist has been loaded.
                    Intent replyIntent = new Intent();
                    replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static current playlist is set before broadcasting, so receivers that
                    // call getCurrentPlaylist see the new playlist.
                    setCurrentPlaylist(playlist);
                    replyIntent.putExtra(EXTRA_FILENAME, filename);
                    replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(replyIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand a playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that the error broadcasts below name the playlist that was being
                // expanded.
                String oldPlaylistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the boolean extra says, and a
                // missing boolean extra means no save.
                boolean saveAfterExpanding = !EMPTY_STRING.equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    // report the cancellation and stop here
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title and copies
                        // its key, repeat, shuffle and load modes, so the built playlist keeps
                        // those settings. The four string-array resources named in the intent are
                        // passed together to addTracks.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.key = playlist.key;
                            expander.repeatMode = playlist.repeatMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.loadMode = playlist.loadMode;
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // CANCEL may flag the expander while addTracks runs on this thread; in that case
                // the built playlist is dropped.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        // Notify anyone who's listening that the playlist has been expanded.
                        Intent replyIntent = new Intent();
                        replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        replyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(replyIntent);
                        // The save runs only after the EXPANDED broadcast has gone out, and
                        // savePlaylist sends its own SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save a playlist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // The CANCEL intent still reaches this queue after onStartCommand has acted on it,
                // so there is nothing left to do here.
                ; // handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, whereas onHandleIntent waits
        // behind the request in progress. Setting the volatile flags here is what lets a running
        // load or expand notice the cancel.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel the loading and/or expanding (if it is in progress)
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Passing the intent on still queues it for onHandleIntent, which ignores CANCEL.
        return (super.onStartCommand(intent, flags, startId));
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        long start = 0;
        long loaded = 0;
        // Stored in the field before loading starts, so a CANCEL arriving during load() can mark
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves playlist null, and the status stays as the
                // caller set it.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // loaded is the age of the stored playlist when loading started. For example,
                    // a playlist saved 30 hours before start, checked against the 24-hour default,
                    // gives 108,000,000 ms, which is more than 86,400,000, so the status is STALE
                    // and null is returned. A timestamp later than start gives a negative age and
                    // is also STALE.
                    loaded = start - loader.timestamp;
                    if ((maxAgeMillisecs > 0)
                            && ((loaded < 0) || (loaded > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // With nothing loaded or expanded yet, or with no filename, the save fails at once with
        // ERROR_SAVING.
        if ((playlist == null) || (filename == null) || EMPTY_STRING.equals(filename)) {
            // failed to save; broadcast an error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with a loader that wraps the playlist; onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Notify anyone who's listening that a playlist has been saved.
            broadcastSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            // failed to save; broadcast an error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the stored status is current before the broadcast that
     * follows each setStatus call.
     */
    private void putStatus(String preference, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(preference, status.name());
                edit.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREFERENCE, this.status);
    }

    /**
     * The status name is always included, but the filename and playlist id only when they are
     * non-null, so receivers must allow for either being missing.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent replyIntent = new Intent();
        replyIntent.setAction(BROADCAST_ERROR);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            replyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            // for expanding an existing playlist
            replyIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(replyIntent);
    }

    private void broadcastSaved(String filename) {
        Intent replyIntent = new Intent();
        replyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(replyIntent);
    }
}
