/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static query methods can read progress
 * from any ContextWrapper without a service instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must
 * come first. CANCEL is caught in onStartCommand on the main thread, where it flags the loader,
 * the expander and the service while a queued request may still be running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio450624_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts are built from the getPrefix() string, while extras use the separate
	 * EXTRA_PREFIX string, so receivers must build their keys from these constants rather than
	 * from one shared prefix.
	 */
	private static final String ACTION_PREFIX = Audio450624_PlaylistManager.getPrefix();
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app877001.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev710560.app877001.Audio450624.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR              = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
	 * intent accepts the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio450624_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	public Audio450624_PlaylistManager() {
		super("Audio450624_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// broadcastManager is set only here; every broadcast helper relies on it, which works
		// because the service lifecycle runs onCreate before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loads through a new PlaylistLoader kept in the loader field so a cancel can reach it. It
	 * returns the playlist only when loading finished without cancel or failure and the file
	 * passed the age check; otherwise it returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		PlaylistStatus errorStatus;
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started and not from after a slow read.
				final long requestTime = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					final long fileTime = loader.timestamp;
					// Example: with maxAgeMillis of DAY_IN_MILLIS and a file stamped two hours
					// before requestTime, fileAge is 7200000 and the file is accepted; a timestamp
					// later than requestTime gives a negative age and the status becomes STALE.
					final long fileAge = requestTime - fileTime;

					// A positive max age rejects files older than it (or dated in the future)
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified here, before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

				// On cancel or failure the status is left at LOADING and null is returned;
				// onHandleIntent then chooses between the cancelled error and the not-loaded
				// broadcast.
				return playlist;
			}

			catch (FileNotFoundException e) {
				// A missing file is kept apart from other I/O errors so the not-loaded broadcast
				// can report NOT_FOUND.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}

			catch (IOException e) {
				e.printStackTrace();

				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Only the two exception paths reach this line; the method then returns null below.
			setStatus(errorStatus);
		}

		return playlist;
	}


	/**
	 * Writes through a PlaylistLoader that wraps the playlist. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
	 * filename; success sets SAVED and sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		boolean success = false;

		if (playlist != null && (filename != null && filename.equals("") == false)){
			setStatus(PlaylistStatus.SAVING);

			// The save loader goes into the shared loader field, where onDestroy finds it and,
			// because the status is SAVING, does not mark it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null){
				try {
					loader.save(this, filename);
					success = true;
				}

				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (success){
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);

		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Dispatches on the action; CANCEL or any action other than LOAD, EXPAND or SAVE does
		// nothing here.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, files older than one day are rejected as stale;
				// createLoadIntent always sets 0, which means no limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				boolean success = false;

				success = (filename != null && filename.equals("") == false);
				if (success){
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns because onStartCommand may
					// have set these flags meanwhile; the expander field still holds the state of
					// the last expansion run by this instance.
					if (cancelled ||
						(loader != null && loader.isCancelled())||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null){
							// Broadcast the event
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// Reached with NOT_FOUND, ERROR_LOADING, STALE, or LOADING left by a
							// failed loader, and that status goes out with the broadcast.
							broadcastNotPlaylistLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever playlist is current; with none, the result is ERROR_EXPANDING
				// and an error broadcast with neither filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					boolean saveAfterExpanding = false;
					Resources resources;
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					String filename = "";

					// Each resource id defaults to 0, which no resource uses, so if any of the
					// four extras is missing getStringArray throws Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to the empty string, so a save can still be
					// requested; savePlaylist then ends in ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					/*
					 * Call the code that expands the file list into a full Playlist
					 */
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null){
						resources = getResources();
						if (resources != null){
							// Stored in the field so CANCEL and onDestroy can cancel it while
							// addTracks runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null){
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;

								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// Key, repeat, shuffle and load modes are copied from the current
								// playlist so the expanded playlist keeps them.
								expander.key = playlist.key;
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.loadMode = playlist.loadMode;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before using the result, so a cancel during addTracks takes
					// precedence over a playlist that was still built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);

							// broadcastPlaylistExpanded makes the expanded playlist current before
							// sending, so later EXPAND or SAVE requests use it.
							broadcastPlaylistExpanded(expandedPlaylist);

							// The save runs after the expanded broadcast, so listeners hear of the
							// expansion even if saving then fails.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and handles a null currentPlaylist as a save
				// error.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers; the loaded and expanded broadcast helpers also write it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads the status stored by saveStatus and returns UNKNOWN when none is stored; a stored name
	 * that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName = PlaylistStatus.UNKNOWN.name();
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null){
			if (sharedPrefs.contains("STATUS")){
				statusName = sharedPrefs.getString("STATUS", statusName);
					status = PlaylistStatus.valueOf(statusName);
				}
		}

		return status;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	private LocalBroadcastManager broadcastManager;

	private void broadcastPlaylistLoaded(String filename, Playlist playlist){
		if (playlist != null){
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
		   	intent.addCategory(Intent.CATEGORY_DEFAULT);
		   	// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
		   	currentPlaylist = playlist;
		   	intent.putExtra(EXTRA_FILENAME, filename);
		   	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		   	broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotPlaylistLoaded(String filename){
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	   	intent.addCategory(Intent.CATEGORY_DEFAULT);
	   	// The status name, for example STALE or NOT_FOUND, tells receivers why nothing was loaded.
	   	intent.putExtra(EXTRA_STATUS, status.name());
	   	intent.putExtra(EXTRA_FILENAME, filename);
	   	broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist){
		if (playlist != null){
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
		   	intent.addCategory(Intent.CATEGORY_DEFAULT);
		   	currentPlaylist = playlist;
		   	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		   	broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
	   	intent.addCategory(Intent.CATEGORY_DEFAULT);
	   	intent.putExtra(EXTRA_FILENAME, filename);
	   	broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
	   	intent.addCategory(Intent.CATEGORY_DEFAULT);
	   	// Filename and playlist id are added only when non-null, so receivers must expect either
	   	// to be missing.
	   	intent.putExtra(EXTRA_STATUS, status.name());
	   	if (filename != null){
	   		intent.putExtra(EXTRA_FILENAME, filename);
	   	}
	   	if (playlistId != null){
	   		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	   	}
	   	broadcastManager.sendBroadcast(intent);
	}

	private static final String STATUS_KEY = "STATUS";
	/**
	 * Called during static initialisation to build ACTION_PREFIX, so this string is the namespace
	 * of every action and broadcast name.
	 */
	public static String getPrefix (){
		return "com.mivorio.dev710560.app877001.Audio450624.PlaylistManager.";
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){

		// Runs on the main thread for each start before the intent is queued, so a cancel reaches
		// work already running on the worker thread; the CANCEL intent is still passed to super
		// and later ignored by onHandleIntent.
		if (intent != null){
			if (ACTION_CANCEL.equals(intent.getAction())){
				cancelled = true;

				// If loading the playlist...
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// If expanding the playlist...
				if (expander != null){
					expander.cancel();
				}

				// Stopping the service triggers onDestroy, which repeats the cancellation for
				// pending or running work, and IntentService then drops any requests still queued.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every status change goes through here, keeping the field and the stored copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs;
		SharedPreferences.Editor editor;

		sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null){
			editor = sharedPrefs.edit();
			if (editor != null){
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
		}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// If loading the playlist...
		if (status != PlaylistStatus.SAVING){
			// A SAVING status means the loader is writing a file, so it is left running rather
			// than marked cancelled.
			if (loader != null && (loader.isPending() || loader.isRunning())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// If expanding the playlist...
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}

		super.onDestroy();
	}

}
