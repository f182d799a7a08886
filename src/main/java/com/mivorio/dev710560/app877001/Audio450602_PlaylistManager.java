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

/**
 * Represents the Playlist Manager
 * 
 */
public class Audio450602_PlaylistManager extends IntentService {

	// Prefix of the actions and broadcasts handled by this service.
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.";

	/**
	 * Preference key for the persisted status. It is separate from EXTRA_STATUS, which is the key
	 * used inside broadcast intents.
	 */
	private static final String STATUS_EXTRA = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The Broadcast Manager */
	private LocalBroadcastManager localBroadcastManager;

	/** The Playlist Loader */
	private volatile Playlist.PlaylistLoader loader;

	/** The Playlist Expander */
	private volatile Playlist.PlaylistExpander expander;

	/** The name of the preferences used by the Playlist Manager */
	static final String PREFERENCES_NAME = "com.mivorio.dev710560.app877001." + "Audio450602" + ".PlaylistManager";

	/** The Playlist Manager's status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The playlist that is currently available */
	private static Playlist sharedPlaylist;

	/** Flag set once this service is asked to cancel */
	private volatile boolean cancelRequested;

	/**
	 * Creates a new intent to be used to load a playlist asynchronously via a Playlist Manager service.
	 * 
	 * @param context
	 *            the context
	 * @param filename
	 *            the name of the playlist file
	 * @return the new intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// An explicit component intent, so only this service receives it.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio450602_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check. If this extra were left out, onHandleIntent would fall
		// back to a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the specified playlist file.
	 * 
	 * @param filename
	 *            the name of the file to be opened
	 * @param maxAgeMillis
	 *            the maximum age of the playlist, or zero for any age
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Returns null when the playlist is stale, missing or unreadable. The outcome is recorded
		// in the status.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// Age is measured from before the load starts, so time spent reading the file never
			// makes a playlist look older.
			final long started = System.currentTimeMillis();
			loader.load(this, filename);

			// Only build the playlist if it isn't an out-of-date playlist.
			if (!loader.isCancelled() && !loader.isFailed()) {
				final long playlistAgeMillis = started - loader.timestamp;
				// Example: maxAgeMillis 86,400,000 and an age of 90,000,000 gives STALE. A
				// negative age, from a timestamp later than the start time, is also treated as
				// STALE.
				if ((maxAgeMillis > 0) && ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (final FileNotFoundException e) {
			// A missing file gets its own status and no stack trace, so callers can tell it apart
			// from a read failure.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Records the specified playlist status in the shared preferences.
	 * 
	 * @param status
	 *            the playlist status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first because broadcastError and the not-loaded broadcast read
		// this.status rather than the stored value.
		this.status = status;
		persistStatus(STATUS_EXTRA, status);
	}

	/**
	 * Writes settings required by this class using shared preferences.
	 * 
	 * @param key
	 *            the preference key whose content is being saved
	 * @param status
	 *            the playlist status
	 */
	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(Audio450602_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				// The enum name is stored and readStatus parses it with valueOf. Renaming a
				// constant makes any previously stored value throw when read.
				prefsEditor.putString(key, status.name());

				// Save the changes.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            the playlist
	 * 
	 * @see #getCurrentPlaylist()
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// This is static, so every instance and the static accessors share it. There is no
		// synchronization around it.
		sharedPlaylist = playlist;
	}

	/**
	 * Expands the specified playlist using the given string-array resources.
	 * 
	 * @return the expanded playlist, or {@code null} if cancelled or not expanded
	 */
	private Playlist expandPlaylist(final Playlist currentPlaylist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist expandedPlaylist = null;

		// Cancellation is checked before any resources are read. currentPlaylist must be non-null
		// because its id is read here.
		if (cancelRequested) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylist.id);
			return expandedPlaylist;
		}

		final Resources resources = getResources();
		if (resources != null) {
			expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
			if (expander != null) {
				// Missing extras default to 0, which is never a valid resource id, so
				// getStringArray throws Resources.NotFoundException.
				final String[] filenames = resources.getStringArray(filesResId);
				final String[] tracknames = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] tracktypes = resources.getStringArray(trackTypesResId);

				// Set the playlist builder's items
				expander.key = currentPlaylist.key;
				// The key and modes are copied over so the expanded playlist keeps the source's
				// settings.
				expander.repeatMode = currentPlaylist.repeatMode;
				expander.shuffleMode = currentPlaylist.shuffleMode;
				expander.loadMode = currentPlaylist.loadMode;

				// Expand the playlist
				expandedPlaylist = expander.addTracks(filenames, tracknames, descriptions, tracktypes).build();
			}
		}

		return expandedPlaylist;
	}
	
	/**
	 * Formats a broadcast error to notify interested receivers.
	 * 
	 * @param filename optional name of playlist file involved
	 * @param id optional identifier of playlist involved
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers must call setStatus before this.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Saves the specified playlist file.
	 * 
	 * @param filename
	 *            the name of the file to be saved
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// An empty filename is rejected the same way as a null one.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Formats a broadcast to notify interested receivers that the playlist is saved.
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Returns the action prefix used by this class.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the currently-available playlist.
	 * 
	 * @return the currently-available playlist, or {@code null} if none is available
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Returns {@code true} if the playlist is being expanded.
	 * 
	 * @return {@code true} if the playlist is being expanded
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		// Reads the persisted status, not the field, so callers outside the running service get an
		// answer.
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns {@code true} if a playlist is being loaded or expanded.
	 * 
	 * @return {@code true} if a playlist is being loaded or expanded
	 */
	static boolean isLoading(final ContextWrapper wrapper) {
		final PlaylistStatus updatedStatus = readStatus(wrapper);
		// EXPANDING counts as loading because an expand replaces the shared playlist.
		return ((updatedStatus == PlaylistStatus.LOADING) || (updatedStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns {@code true} if a playlist is being saved or expanded.
	 * 
	 * @return {@code true} if a playlist is being saved or expanded
	 */
	static boolean isSaving(final ContextWrapper wrapper) {
		final PlaylistStatus updatedStatus = readStatus(wrapper);
		// EXPANDING counts as saving because an expand may finish by saving.
		return ((updatedStatus == PlaylistStatus.SAVING) || (updatedStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns the last status written to shared preferences.
	 * 
	 * @return the last status, or {@link PlaylistStatus#UNKNOWN} if none was written
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_EXTRA)) {
				// Throws IllegalArgumentException if the stored string names no constant.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_EXTRA, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio450602_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Audio450602_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a handle to the broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the load operation, if one is active.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the expand operation, if one is active.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles a cancellation request as soon as it arrives, before any queued work runs.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread. That is
		// why the flag and the loader and expander fields are volatile.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelRequested = true;
			
			// Cancel the load operation, if one is active.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// Cancel the expand operation, if one is active.
			if (expander != null) {
				expander.cancel();
			}
			
			// Stop the service.
			stopSelf();
		}
		
		// The cancel intent is still queued. onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent workIntent) {
		// Gets data from the incoming Intent.
		if (workIntent == null) {
			return;
		}

		final String action = workIntent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// The default, 86,400,000 ms, is one day. createLoadIntent always overrides it with 0.
			final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation takes precedence. A built playlist is discarded if any of these
			// conditions holds.
			if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// Broadcast a message to all registered listeners that the playlist was loaded.
				if (playlist != null) {
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Published before the broadcast, so receivers calling getCurrentPlaylist see
					// the new playlist.
					Audio450602_PlaylistManager.sharedPlaylist = playlist;

					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(localIntent);
				}
			} else {
				// Broadcast a message to all registered listeners that the playlist wasn't loaded.
				final Intent dataIntent = new Intent();
				dataIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				dataIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Not-loaded receivers learn the reason from the status: STALE, NOT_FOUND,
				// ERROR_LOADING or LOADING.
				dataIntent.putExtra(EXTRA_STATUS, status.name());
				dataIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(dataIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist that was already loaded or set. Without one, the result
			// is ERROR_EXPANDING with no ids.
			final Playlist currentPlaylist = Audio450602_PlaylistManager.sharedPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = currentPlaylist.id;

			// Each resource id defaults to 0 when absent.
			final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
			final boolean saveafterExpand = !("".equals(filename))
					&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			final Playlist expandedPlaylist = expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId,
					trackTypesResId);

			// A cancel before expanding was already reported by expandPlaylist.
			if (status == PlaylistStatus.CANCELLED_EXPANDING) {
				return;
			}
			// The expander's cancelled state is checked before the result.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(currentPlaylist);

				if (expandedPlaylist != null) {
					// Broadcast a message to all registered listeners that the playlist was expanded.
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Replaced before the broadcast, so receivers read the expanded playlist.
					Audio450602_PlaylistManager.sharedPlaylist = expandedPlaylist;

					localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(localIntent);
				}

				// If the caller requested that we save the playlist, do so.
				if (saveafterExpand) {
					// Runs after the expanded broadcast, so listeners see EXPANDED before SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again or ERROR_SAVING, so this only covers the moment
			// before the call.
			setStatus(PlaylistStatus.SAVING);
			final Playlist currentPlaylist = Audio450602_PlaylistManager.sharedPlaylist;
			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled via #onStartCommand
		}
	}
}
