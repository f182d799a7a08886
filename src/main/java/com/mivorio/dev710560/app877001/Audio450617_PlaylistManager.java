/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Each step records its progress in a PlaylistStatus that is kept in a field and also
 * written to SharedPreferences, so the static readStatus, isLoading, isExpanding and isSaving
 * helpers can report it to other components. Results go out as LocalBroadcastManager broadcasts.
 * The static currentPlaylist links the actions: a load sets it, an expand builds on it and
 * replaces it, and a save writes it out. A cancel is handled in onStartCommand on the main thread,
 * which sets volatile flags that the worker checks after each long step.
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

public class Audio450617_PlaylistManager extends IntentService {
	/**
	 * Serves both as the SharedPreferences file name and as the base of every action and broadcast
	 * name.
	 */
	private static final String PREFIX = "com.mivorio.dev710560.app877001.Audio450617.PlaylistManager";
	private static final String ACTION_PREFIX = PREFIX + ".";

	/**
	 * Preferences key that holds the PlaylistStatus enum name.
	 */
	private static final String STATUS = "STATUS";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Extra keys use their own prefix, without the Audio450617 segment, so senders and receivers
	 * must use these constants rather than building the names themselves.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev710560.app877001.PlaylistManager.extra.";
	private static final String KEY_FILENAME = KEY_PREFIX + "FILENAME";

	private static final String KEY_DESCRIPTIONS_RES_ID = KEY_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String KEY_STATUS = KEY_PREFIX + "STATUS";
	private static final String KEY_FILES_RES_ID = KEY_PREFIX + "FILES_RES_ID";
	private static final String KEY_MAX_AGE_MILLISECS = KEY_PREFIX + "MAX_AGE_MILLISECS";
	private static final String KEY_PLAYLIST_ID = KEY_PREFIX + "PLAYLIST_ID";
	private static final String KEY_SAVE_AFTER_EXPANDING = KEY_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	private static final String KEY_TITLES_RES_ID = KEY_PREFIX
			+ "TITLES_RES_ID";

	private static final String KEY_TRACK_TYPES_RES_ID = KEY_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Set on the main thread by onStartCommand and read by the worker, hence volatile; nothing in
	 * this class sets it back to false, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the work in progress so that a cancel or onDestroy running on another thread can reach
	 * it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared with the rest of the package and outlives any single service
	 * instance while the process lives.
	 */
	private static Playlist currentPlaylist;

	public Audio450617_PlaylistManager() {
		super("Audio450617_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when the
	 * value is above 0; a request without this extra defaults to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio450617_PlaylistManager.class);
		intent.putExtra(KEY_FILENAME, filename);
		intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * data is not stale. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String aFilename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, aFilename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from the start of this request. For example, with
					// maxAgeMillis 86400000 and a timestamp 90000000 ms earlier, the age exceeds
					// the limit and the result is STALE; a timestamp later than startTime gives a
					// negative age, which also counts as stale.
					final long loaderAge = startTime - loader.timestamp;
					if (maxAgeMillis > 0 && (loaderAge < 0L || loaderAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					final Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = aContextWrapper
				.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the playlist that a later ACTION_SAVE writes or ACTION_EXPAND builds on.
	 */
	static void setCurrentPlaylist(Playlist playList) {
		currentPlaylist = playList;
	}

	/**
	 * A null or empty input fails at once with ERROR_SAVING and an error broadcast. Success ends
	 * in SAVED with a PLAYLIST_SAVED broadcast, and an IOException ends in ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		if (aPlaylist == null || aFilename == null || "".equals(aFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Stored in the field so onDestroy can see it; onDestroy leaves the loader alone while the
		// status is SAVING, so a save in progress is not cancelled.
		loader = new Playlist.PlaylistLoader(aPlaylist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, aFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(aFilename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aFilename, null);
	}

	/**
	 * The field feeds the broadcasts and onDestroy; the persisted copy feeds the static readers.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		writeStatus(STATUS, aStatus);
	}

	private void broadcastPlaylistSaved(String aFilename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FILENAME, aFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String aKey, PlaylistStatus aStatus) {
		final SharedPreferences sharedPreferences = getSharedPreferences(
				PREFIX, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(aKey, aStatus.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name tells receivers which failure occurred; the filename and id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String aFilename, String aPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_STATUS, status.name());
		if(aFilename != null) {
			intent.putExtra(KEY_FILENAME, aFilename);
		}		
		if(aPlaylistId != null) {
			intent.putExtra(KEY_PLAYLIST_ID, aPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper aContextWrapper) {
		return readStatus(aContextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers depend on this being set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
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
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(KEY_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000); // default 1 day
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked even when a playlist came back, so a cancel that arrives
				// during the load overrides success.
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so that receivers calling getCurrentPlaylist
						// already see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(KEY_FILENAME, filename);
						broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND.
					broadcastIntent.putExtra(KEY_STATUS, status.name());
					broadcastIntent.putExtra(KEY_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist basePlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;

				if(basePlaylist != null) {
					playlistId = basePlaylist.id;
					// A missing id reads as 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException; all four ids must be supplied.
					final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(KEY_FILENAME);
					// Only an empty filename turns the save off; a null filename still triggers
					// the save, which savePlaylist then rejects with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if(expander != null) {
								// NB Note expander reuses expanded Playlist id
								
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist takes its key, repeat, shuffle and load
								// modes from the base, just as it takes the id and title through
								// the constructor.
								expander.key = basePlaylist.key;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.loadMode = basePlaylist.loadMode;
								
								playlist = expander.addTracks(
										files, 
										titles, 
										descriptions,
										trackTypes
										).build();
							}
						}
					}

					// A cancel can arrive while addTracks runs, so the flag is checked again after
					// the build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the base playlist, and this happens before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(basePlaylist);
						if(playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The status then moves from EXPANDED to SAVING and ends at SAVED or
						// ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Reached when there is no current playlist; playlistId is still null here, so
					// the broadcast carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(KEY_FILENAME);
				// Saves whatever playlist is currently shared, which may be null and then ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work the worker
		// is already doing. The intent is still passed to super, which queues it for
		// onHandleIntent, where it does nothing.
		if(intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
