/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Every phase change goes through setStatus, which stores the status both in
 * a field and in shared preferences, so the static helpers (readStatus, isExpanding and the rest)
 * can query progress without a service instance. Loading reads a file through
 * Playlist.PlaylistLoader and publishes the result as the static currentPlaylist. Expanding builds
 * a new playlist from currentPlaylist plus tracks from four resource string arrays, and can save
 * it afterwards. Cancellation arrives through onStartCommand on the main thread and sets flags
 * that the worker checks between steps.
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

public class Audio450629_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD =
			"com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.action.CANCEL";

	/**
	 * Shared-preferences file that holds the persisted status; getPrefsName returns this name with
	 * a trailing dot appended, not the exact name used here.
	 */
	private static final String PLAYLIST_MANAGER_PREFS =
			"com.mivorio.dev710560.app877001.Audio450629.PlaylistManager";

	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME =
		"com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		"com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference key whose value is a PlaylistStatus constant name, written by writeStatus and
	 * parsed back by readStatus.
	 */
	private static final String PLAYLIST_STATUS = "STATUS";

	/** 24 hours */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static, so it outlives each service instance and is shared with the static getter and
	 * setter; it is replaced by setCurrentPlaylist, broadcastLoadFinished and
	 * broadcastExpandFinished.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only when an ACTION_CANCEL start arrives; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set; the broadcast helpers put its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
	 * use it without a null check.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio450629_PlaylistManager() {
		super("Audio450629_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Audio450629_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, because it treats any value <= 0
		// as no limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Loads the playlist from the given file. A positive maximum age marks
	 * older files as stale instead of loading them.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillisecs) {
		Playlist playlist = null;

		// Stored in the field rather than a local so that a cancel in onStartCommand can mark this
		// loader CANCELLED while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load so that the age is measured from when this request
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Only load if a cancel isn't in progress
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long ageMillisecs = now - playlistLoader.timestamp;
					// With a 24-hour limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
					// STALE. A timestamp in the future gives a negative age, which is also STALE
					// whenever a positive limit is set.
					if (maxAgeMillisecs <= 0 || (
							ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before broadcastLoadFinished publishes the playlist
						// as currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(
		ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the status that setStatus persisted. A stored string that is not a PlaylistStatus
		// constant name makes valueOf throw IllegalArgumentException.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			PLAYLIST_MANAGER_PREFS, 0);
		if (preferences != null && preferences.contains(PLAYLIST_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(
				PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefsName() {
		return PLAYLIST_MANAGER_PREFS + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio450629_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all leave savedOk
	 * false, and so end as ERROR_SAVING with an error broadcast. Only a successful save sends
	 * BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOk = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing the loader field while the status is SAVING keeps onDestroy from
				// marking this save as cancelled.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						savedOk = true;
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!savedOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the static helpers can read the new status as soon as
		// this returns.
		writeStatus(PLAYLIST_STATUS, status);
	}


	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
			PLAYLIST_MANAGER_PREFS, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * The status extra tells receivers which failure occurred; the filename and playlist ID extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		{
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
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field, which is why they are
	 * static and only need a ContextWrapper.
	 */
	static boolean isExpanding(
		ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(
		ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
		ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-flight save is never cancelled here, but a running or pending expander always is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same Audio450629_PlaylistManager, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 * Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
					EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist;
					playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Report a cancellation if loading or expanding was cancelled.
					if (cancelled
						|| ((playlistLoader != null &&
						playlistLoader.isCancelled())) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoadFinished(playlist, filename);
					} else {
						// Report that the playlist could not be loaded.
						Intent stopIntent = new Intent();
						stopIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						stopIntent.addCategory(Intent.CATEGORY_DEFAULT);
						stopIntent.putExtra(EXTRA_STATUS, status.name());
						stopIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(stopIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so the whole expansion works from the same playlist
				// even if currentPlaylist is replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist playlist2 = null;
					// Missing IDs default to 0, and getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, so callers must
					// supply all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename means do not save after expanding.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Checked before the expander is built, so a cancel that arrived earlier skips
					// the work; the early return bypasses the status handling below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander =
								new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (playlistExpander != null) {
								final String[] filenames = resources.getStringArray(
										filesResId);
								final String[] titles = resources.getStringArray(
										titlesResId);
								final String[] descriptions = resources.getStringArray(
										descriptionsResId);
								final String[] trackTypes = resources.getStringArray(
									trackTypesResId);
								// The expanded playlist inherits the key, repeat, shuffle and load
								// modes of the source playlist.
								playlistExpander.key = playlist.key;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.loadMode = playlist.loadMode;
								playlist2 = playlistExpander.addTracks(filenames, titles,
									descriptions, trackTypes).build();
							}
						}
					}
					// Report a cancellation if expanding was cancelled.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist2 != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, while
							// broadcastExpandFinished publishes playlist2 as currentPlaylist.
							AudioService.onPlaylistExpanded(playlist);
							broadcastExpandFinished(playlist2);
							// Saving happens after the expanded broadcast, so receivers see
							// EXPANDED before SAVED or the saving error.
							if (saveAfterExpanding) {
								savePlaylist(playlist2, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
					EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	private void broadcastLoadFinished(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before the broadcast is sent, so receivers that call
			// getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpandFinished(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
