/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the incoming intent's action and reporting each outcome as a local
 * broadcast. Loading reads a file through Playlist.PlaylistLoader and can reject it as stale.
 * Expanding adds tracks from four string-array resources to the current playlist through
 * Playlist.PlaylistExpander, then may save the result. Saving writes the current playlist to a
 * named file. The working playlist sits in a static field shared with the package, and each
 * setStatus call also writes the status to private SharedPreferences, where the static helpers
 * read it.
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

public class Audio450596_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =  "com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";		

	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app877001.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";			
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PREFIX =  "com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";		
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";		
	
	private static final String PERSISTOR_NAME =  "com.mivorio.dev710560.app877001.Audio450596.PlaylistManager";

	private static final String PERSISTOR_STATUS = "STATUS";	
	
	/**
	 * Shared by every instance and by callers through setCurrentPlaylist/getCurrentPlaylist;
	 * EXPAND and SAVE work on it, while a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND jobs
	 * in the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the loader of the latest load or save, so a cancel or onDestroy can mark it CANCELLED
	 * while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;	
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, 
				context, 
				Audio450596_PlaylistManager.class);
		intent.putExtra(Audio450596_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// The playlist manager service should NOT check if the playlist is stale			
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds the file stale or missing, or throws;
	 * only a fresh load returns the playlist and passes it to AudioService.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long dtLoaderCreated = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// On cancel or failure the status is left as set by the caller (LOADING), and
				// onHandleIntent reports the outcome.
				if (loader.isCancelled() || loader.isFailed()) {
					result = null;
				}
				else {	
					// With the 24-hour default of 86,400,000 ms, a timestamp 30 hours old gives
					// 108,000,000 and marks the playlist STALE; a timestamp later than the start
					// gives a negative age and is also STALE.
					long lastModifiedAge = dtLoaderCreated - loader.timestamp;
					if ((maxAgeMillisecs > 0) && (
							(lastModifiedAge < 0) ||
							(lastModifiedAge > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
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
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences persistor = context.getSharedPreferences(
				PERSISTOR_NAME, 
				Context.MODE_PRIVATE);
		if (persistor != null) {
			if (persistor.contains(PERSISTOR_STATUS)) {
				result = PlaylistStatus.valueOf(persistor.getString(PERSISTOR_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * commit writes synchronously, so a status set on the worker thread is visible to readStatus
	 * as soon as this returns.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences persistor = getSharedPreferences(
				PERSISTOR_NAME, 
				Context.MODE_PRIVATE);
		if (persistor != null) {
			SharedPreferences.Editor editor = persistor.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);				
	}

	/**
	 * Always carries the current status name so receivers can tell the cause; the filename and
	 * playlist id are added only when non-null.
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
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PERSISTOR_STATUS, status);		
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING; an IOException from the loader ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String saveToFileName) {
		boolean errorSaving = false;
		if ((playlist != null) &&
				(saveToFileName != null) &&
				(!"".equals(saveToFileName))) {
			setStatus(PlaylistStatus.SAVING);			
			// The save runs through the shared loader field, which onDestroy leaves alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, saveToFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(saveToFileName);
				}
				catch (IOException e) {
					e.printStackTrace();						
					errorSaving = true;
				}
			}
		}
		else {
			errorSaving = true;
		}

		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);				
			broadcastError(saveToFileName, null);
		}				
	}
	
	public Audio450596_PlaylistManager() {
		super("Audio450596_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for both loading and saving, since an expand can end with a save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);						
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a job already running
	 * on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		// CANCEL is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId); 
	}	
	
	/**
	 * Cancels a pending or running loader unless a save is in progress, and always cancels a
	 * pending or running expander.
	 */
	@Override
	public void onDestroy() {		 
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null)) {
			if (loader.isPending() || loader.isRunning()) {				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) &&
				(expander.isPending() || 
						expander.isRunning())) {			
			expander.cancel();
		}
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Absent this extra, a 24-hour limit applies; createLoadIntent passes 0 to turn it
				// off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Defaults to 24 hours
				if (filename != null &&
						!"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes priority over the result, and an expander left from an
					// earlier EXPAND job in this instance also counts.
					if (cancelled ||
							((loader != null) &&
									loader.isCancelled()) ||
							((expander != null) && 
									expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The broadcast carries whatever status loadPlaylist left, such as STALE,
						// NOT_FOUND, ERROR_LOADING or LOADING after a failed loader.
						if (playlist == null) {
							final Intent playlistError = new Intent();
							playlistError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistError.addCategory(Intent.CATEGORY_DEFAULT);
							playlistError.putExtra(EXTRA_STATUS, status.name());
							playlistError.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistError);
						}
						else {
							final Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// reading getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoaded);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);				
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already loaded or set; without one the job ends with
				// ERROR_EXPANDING and no filename or id.
				Playlist playlist = Audio450596_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, in which case savePlaylist
					// later reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's key and its
								// repeat, shuffle and load modes.
								expander.key = playlist.key;
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.loadMode = playlist.loadMode;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if ((expander != null) &&
							expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								final Intent playlistExpanded = new Intent();
								playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								// AudioService is notified first, and then the expanded playlist
								// replaces the static one before the broadcast goes out.
								currentPlaylist = expandedPlaylist;
								playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(playlistExpanded);
							}
							// The save runs in this same job, so its SAVING and SAVED or
							// ERROR_SAVING statuses follow EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);				
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; SAVE always writes the static current
				// playlist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio450596_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
