/*
 * Background service that loads, expands, saves and cancels one shared playlist, handling each
 * queued request in turn on the IntentService worker thread. onHandleIntent dispatches on the
 * intent action: loading goes through loadPlaylist, saving through savePlaylist, and expanding
 * builds a new playlist from four string-array resources with a PlaylistExpander, optionally
 * saving it afterwards. Every state change passes through setStatus, which keeps the status in a
 * field and also writes it to a preferences file so the static is... helpers can read it without a
 * service instance. Results go out as local broadcasts carrying the filename, playlist id or
 * status name, while cancel requests are caught in onStartCommand before they are queued.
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

public class Audio450591_PlaylistManager extends IntentService {

    /**
     * Names the worker thread after the class; the IntentService base then feeds each started
     * intent to onHandleIntent one at a time.
     */
    public Audio450591_PlaylistManager() {
        super(THIS_FILENAME);
    }

    /**
     * Prefix shared by every broadcast action this service sends, exposed through getActionPrefix
     * so receivers can match them.
     */
    private static final String PACKAGE_ACTION_PREFIX = "com.mivorio.dev710560.app877001.Audio450591.PlaylistManager.";
    private static final String THIS_FILENAME = "Audio450591_PlaylistManager";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age a LOAD request gets when its intent carries
     * no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_FOR_FRESH_PLAYLIST_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Preferences file holding the persisted status under KEY_NAME_STATUS; setStatus writes it and
     * readStatus reads it.
     */
    private static final String SHARED_PREFS_FILE_NAME = "com.mivorio.dev710560.app877001.Audio450591.PlaylistManager";

    /**
     * Request actions; LOAD, EXPAND and SAVE are dispatched in onHandleIntent, while CANCEL takes
     * effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app877001.Audio450591.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app877001.Audio450591.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app877001.Audio450591.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app877001.Audio450591.PlaylistManager.action.CANCEL";

    /**
     * Request extras: the playlist filename plus the resource ids of the four parallel string
     * arrays used when expanding.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent through the local broadcast manager, all built on
     * PACKAGE_ACTION_PREFIX.
     */
    private static final String ACTION_PLAYLIST_LOADED = PACKAGE_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = PACKAGE_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = PACKAGE_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * EXTRA_STATUS carries status.name() on the not-loaded and error broadcasts so receivers can
     * tell why.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String KEY_NAME_STATUS = "STATUS";

    /**
     * Held in fields so onStartCommand and onDestroy, which run on the main thread, can cancel the
     * loader or expander the worker thread is using; volatile makes those writes visible across
     * threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives each service instance; it is replaced after a successful load or
     * expand and read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;
    /**
     * The status that broadcasts report; setStatus mirrors the same value into preferences for the
     * static readers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel request, so any later intent handled by the same instance
     * also sees it.
     */
    private volatile boolean cancelled;

    /**
     * Builds an explicit LOAD request for this service; the caller still has to start it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio450591_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //A max age of 0 means the loaded playlist is never treated as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PACKAGE_ACTION_PREFIX;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * wrapper without a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * setCurrentPlaylist lets callers supply the playlist that a later EXPAND or SAVE request will
     * work on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets the 24-hour default, whereas createLoadIntent
                // always sets 0.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_FOR_FRESH_PLAYLIST_MILLISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    //Need to check if cancelled since a race condition is possible
                    //loadPlaylist - which can take a while - could cause the cancelled flag
                    //to be "missed" before the call to loadPlaylist has finished.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // CANCELLED_LOADING wins even when a playlist came back, so a cancel that
                        // lands during the load discards the result.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist carries the status loadPlaylist left behind, such as
                        // STALE or NOT_FOUND, in the NOT_LOADED broadcast.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist before
                                // listeners hear of it; the broadcast carries only its id.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist captured here; with none,
                // ERROR_EXPANDING is broadcast without a filename or id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    //Get the resource IDs from the intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    //In case filename was explicitly set to an empty string
                    boolean isFilenameSpecified = !"".equals(filename);
                    // Both the flag and a filename are needed, but a null filename still counts as
                    // specified here, and savePlaylist then ends in ERROR_SAVING.
                    boolean shouldSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && isFilenameSpecified;

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion started ends the request here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before tracks are added so a cancel or
                                // onDestroy can reach it while addTracks runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    //Load the track data arrays from the resources
                                    String[] filenameArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    // The expander copies the source playlist's key and its repeat,
                                    // shuffle and load modes.
                                    playlistExpander.key = playlist.key;
                                    playlistExpander.repeatMode = playlist.repeatMode;
                                    playlistExpander.shuffleMode = playlist.shuffleMode;
                                    playlistExpander.loadMode = playlist.loadMode;

                                    // The four arrays are handed to addTracks together and build()
                                    // yields the new playlist; a null result leads to
                                    // ERROR_EXPANDING below.
                                    expandedPlaylist = playlistExpander.addTracks(filenameArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }
                    // Checked after building because a cancel can arrive during addTracks; a
                    // cancelled expansion is not published even if it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist object here; the expanded
                            // one replaces currentPlaylist just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving comes after the EXPANDED broadcast, so listeners learn of the
                            // expansion before any SAVED or error broadcast.
                            if (shouldSaveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if there
                // is none or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a saving loader kept in the field; the status stays SAVING
     * during the write, which onDestroy checks so it does not cancel this loader. It ends in SAVED
     * with a saved broadcast or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            //Create a loader using the constructor that can save
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * fresh enough; otherwise it returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING after a failed or cancelled load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the request time
                // rather than the end of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                //If the loader was cancelled, then no need for any further processing
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageOfPlaylistAtLoad = (now - loader.timestamp);
                    // Stale needs a positive max age and a timestamp that is either in the future
                    // or older than the limit; for example, a max age of 86,400,000 and a
                    // timestamp 90,000,000 ms before now gives STALE, while a max age of 0 skips
                    // the check.
                    if ((maxAgeMillisecs > 0) && ((ageOfPlaylistAtLoad < 0) || (maxAgeMillisecs < ageOfPlaylistAtLoad))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status is stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException. Mode 0 is MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
        if ((sharedPrefs != null) && (sharedPrefs.contains(KEY_NAME_STATUS))) {
            String savedStatus = sharedPrefs.getString(KEY_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatus);
        }
        return status;
    }

    /**
     * Reports the current status field along with whichever of filename and playlist id is
     * non-null; callers set the status first so the broadcast carries the reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service's context is attached only once onCreate runs; every
        // broadcast goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            //Cancel a load that is still running unless a save is in progress
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whenever it is still running or pending, with no exception for
        // a save in progress.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Updates the field that broadcasts read and persists the same value for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_NAME_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread so it takes effect while the worker thread is still busy
        // with an earlier intent; the intent is still passed to the base class below, and
        // onHandleIntent does nothing with it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                //Setting the loader's state to cancel since the loader checks its state
                //at several points while loading
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy cancelling anything
            // still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
