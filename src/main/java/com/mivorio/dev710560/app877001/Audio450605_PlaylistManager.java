/*
 * An IntentService that loads, expands and saves a single shared playlist on its worker thread and
 * reports each result as a local broadcast. ACTION_LOAD reads a file through PlaylistLoader and
 * stores the result in the static loadedPlaylist. ACTION_EXPAND builds a larger playlist from that
 * one plus four resource string arrays, and can then save it. ACTION_SAVE writes the held playlist
 * to a file. Each step stores a PlaylistStatus both in a field and in SharedPreferences, so
 * readStatus and the is... helpers can report progress to other components. Cancellation arrives
 * on the main thread through onStartCommand and is checked by the worker after each long step.
 */
package com.mivorio.dev710560.app877001;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev710560.app877001.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app877001.Playlist.PlaylistLoader;
import com.mivorio.dev710560.app877001.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio450605_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String PREFERENCES_NAME = "com.mivorio.dev710560.app877001.Audio450605.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service run. broadcastPlaylistLoaded and a successful
	 * expansion set it, and so does setLoadedPlaylist. ACTION_EXPAND and ACTION_SAVE read it, so
	 * one of the setters must run before either action.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * This holds the latest status. setStatus also copies it into preferences, and broadcasts
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio450605_PlaylistManager() {
		super("Audio450605_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only runs when the age
	 * is greater than 0. A playlist loaded through this intent is therefore never rejected as
	 * STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio450605_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Starting point for this service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load the playlist
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, a playlist older than one day (86,400,000 ms) is treated as
			// stale.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			// A cancel can arrive while load() runs. Checking the flag and both workers here stops
			// a cancelled load from being broadcast as a success.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result leaves the status that loadPlaylist set, such as NOT_FOUND, STALE or
			// ERROR_LOADING. If the loader reported failure without an exception, the status stays
			// LOADING. Receivers get that status name.
			if (loadedPlaylist == null) {
				// Playlist couldn't be loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if (loadedPlaylist != null) {
				// Playlist was loaded successfully; notify listeners.
				broadcastPlaylistLoaded(loadedPlaylist, filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion only works on a playlist already held in the static field.
			Playlist basePlaylist = loadedPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = basePlaylist.id;
			// Each resource id defaults to 0, so callers must supply all four ids for the
			// getStringArray calls below.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expansion needs both the flag and a filename that is not empty. A null
			// filename passes this test but is then rejected by savePlaylist, which reports
			// ERROR_SAVING.
			boolean saveAfterExpand = !"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
					false));
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander copies the base playlist's id, title, key and repeat, shuffle
					// and load modes, so the expanded playlist keeps those settings and only gains
					// tracks.
					expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
					if (expander != null) {
						String[] assetFiles = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.key = basePlaylist.key;
						expander.repeatMode = basePlaylist.repeatMode;
						expander.shuffleMode = basePlaylist.shuffleMode;
						expander.loadMode = basePlaylist.loadMode;
						expandedPlaylist = expander.addTracks(assetFiles, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel may land during addTracks. The expander's own flag catches that case even
			// after build() has returned.
			if (expander != null && expander.isCancelled()) {
				// Expansion was cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			}
			// Expansion succeeded if a playlist was produced
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the base playlist before the static field is replaced
				// with the expanded one at the next step.
				AudioService.onPlaylistExpanded(basePlaylist);
				if (expandedPlaylist != null) {
					// Broadcast the fact that the playlist was expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This saves whatever playlist is held at the moment. A null playlist, or a null or
			// empty filename, gives an ERROR_SAVING broadcast instead.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Cancel running loading/expanding tasks when the service is destroyed; a running save is left alone
	 */
	@Override
	public void onDestroy() {
		// During a save, the loader field holds the saving loader, so it is left running. An
		// active expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService queues intents for the worker, so a CANCEL handled in onHandleIntent
			// would only run after the current job ends. Setting the flags here on the main thread
			// lets the running job see them at once.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel loading/saving/expanding
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super still queues the intent, so onHandleIntent later receives ACTION_CANCEL and
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns the loaded playlist, or null after a cancel, a failure, staleness or an I/O error.
	 * The status records which one happened, except after a cancel or failure reported by the
	 * loader itself.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before load(), so the age is measured from the start of the
				// call.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				// Example: with maxPlaylistAge 86,400,000 and a timestamp two days old, age is
				// about 172,800,000, so the playlist is STALE. A timestamp in the future gives a
				// negative age and is also STALE.
				long age = currentTime - loader.timestamp;
				// Check whether playlist is too stale to load
				if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
	 * Only a completed save returns early. A null playlist, an empty filename or an IOException
	 * all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy and a cancel now act on the saving
			// loader.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves this process's broadcasts, and the preference copy serves readStatus
	 * callers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * The status name tells receivers which step failed. The filename and playlist id are added
	 * only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the private mode (0) and commit(), which writes before returning, so readStatus sees
	 * the new value right away.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio450605_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN until a status has been stored at least once.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String statusString = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * This matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys or
	 * PREFERENCES_NAME.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.";
	}

	/**
	 * This and the next two helpers go by the stored status. They report the last state written,
	 * even when no worker is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
}
