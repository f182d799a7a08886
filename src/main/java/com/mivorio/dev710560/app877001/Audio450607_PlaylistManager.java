/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and reports each
 * outcome as a local broadcast whose action starts with the class's action prefix. onHandleIntent
 * dispatches on the LOAD, EXPAND and SAVE actions. LOAD reads a file through a PlaylistLoader and
 * checks its age; EXPAND turns the static loaded playlist into a full one using four string-array
 * resources; SAVE writes the loaded playlist to a file. Every status change after construction
 * goes through setStatus, which keeps the volatile field and a SharedPreferences entry in step, so
 * the static helpers can report progress to other components without a service instance. CANCEL is
 * acted on in onStartCommand on the main thread, which flags this instance and the current loader
 * or expander while the worker may still be running.
 */
package com.mivorio.dev710560.app877001;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio450607_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND store their result here,
     * EXPAND and SAVE read it as their input, and other classes reach it through the static getter
     * and setter.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * also supplies the STATUS extra of error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL handled in onStartCommand; it belongs to this instance, so a newly
     * created service starts uncancelled.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on each EXPAND; kept in a volatile field so the main thread can cancel the expander
     * that is currently running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Replaced on each load or save; kept in a volatile field so the main thread can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio450607_PlaylistManager() {
        super("Audio450607_PlaylistManager");
    }

    /**
     * Starts every action and broadcast name; with its trailing dot removed, it is also the name
     * of the SharedPreferences file that holds the status.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio450607_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist; without this extra,
        // onHandleIntent would fall back to a one-day limit.
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The prefix minus its final "." gives the same file name that putStatusPref writes to.
        SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise it returns
     * null, and the status says why (STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();

        Playlist result = null;

        if (playlistStore != null) {
            try {
                // The time is taken before load, so the age is measured from the moment before the
                // file was opened.
                long currentTime = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // If load ends cancelled or failed without throwing, this returns null and leaves
                // the status as the caller set it.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: a timestamp of 1000 ms before currentTime gives an age of 1000,
                    // which passes a one-day limit; a timestamp later than currentTime gives a
                    // negative age, which fails any positive limit.
                    long age = currentTime - playlistStore.timestamp;

                    // A limit of zero or less accepts the file whatever its age.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; a stale file produces
                        // no playlist and no call.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true so that a null playlist, a null or empty filename, or an IOException all
        // reach the ERROR_SAVING status and the error broadcast below.
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                sendSavedBroadcast(filename);

                error = false;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Writes the field first and then the preference, so code in this service and the static
     * readers both see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatusPref("STATUS", status);
    }

    private void putStatusPref(String prefKey, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(prefKey, value.name());

                // commit() writes synchronously on the worker thread, so a readStatus call made
                // straight after a broadcast already sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);

        // broadcaster is assigned in onCreate, so these senders are valid only after the service
        // has been created.
        broadcaster.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was most recently set, so callers must set the error status before
        // calling this.
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a loader that is still running or pending unless the status is SAVING, so an
     * in-progress save can finish; a running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // If a save operation is in progress, allow it to continue
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() ||
                playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // returns true for the whole time this branch runs.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always passes 0.
                long maxAgeMillis =
                        intent.getLongExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loadPlaylist returns because a CANCEL can arrive on the main
                    // thread during the load; a cancel takes priority even over a playlist that
                    // loaded.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();

                            resultIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;

                            resultIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);
                            resultIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcaster.sendBroadcast(resultIntent);
                        }
                    } else {
                        Intent resultIntent = new Intent();

                        resultIntent.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if load failed without throwing.
                        resultIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);

                        broadcaster.sendBroadcast(resultIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The shell comes from an earlier LOAD or setLoadedPlaylist; when it is null, the
                // branch ends with ERROR_EXPANDING and no playlist id.
                Playlist shell = loadedPlaylist;
                Playlist result = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean save = false;

                if (shell != null) {
                    playlistId = shell.id;

                    filesResId =
                            intent.getIntExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId =
                            intent.getIntExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME");

                    // getStringExtra returns null when the extra is absent, and "".equals(null) is
                    // false, so SAVE_AFTER_EXPANDING is still read; savePlaylist then rejects the
                    // null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                                "com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, shell.id);
                        return;
                    } else if (shell != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(shell.id, shell.title);

                            if (playlistExpander != null) {
                                // Each of the four ids must name a string-array resource; the
                                // extras default to 0 when absent.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the shell's key and its repeat, shuffle and load modes,
                                // so the built playlist keeps the shell's settings and gains the
                                // resource tracks.
                                playlistExpander.key = shell.key;
                                playlistExpander.repeatMode = shell.repeatMode;
                                playlistExpander.shuffleMode = shell.shuffleMode;
                                playlistExpander.loadMode = shell.loadMode;

                                result = playlistExpander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(shell);

                        if (result != null) {
                            Intent resultIntent = new Intent();

                            resultIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded result replaces the shell, so a later EXPAND or SAVE
                            // works on the expanded playlist.
                            loadedPlaylist = result;

                            resultIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID", result.id);

                            broadcaster.sendBroadcast(resultIntent);
                        }

                        // Saving runs only after the EXPANDED broadcast has gone out, so receivers
                        // hear of the expansion even if the save then fails.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes the statically held playlist; when nothing is loaded, savePlaylist
                // reports ERROR_SAVING.
                Playlist shell = loadedPlaylist;

                savePlaylist(shell,
                        intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a CANCEL takes effect while
     * earlier work is still on the worker thread; the intent is still passed to super, which
     * queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    // The state is set directly, and the loader is expected to check it while it
                    // loads or saves.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
