/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE then read, so a LOAD or setCurrentPlaylist call must come first. Each step's
 * status is held in a volatile field and also committed to shared preferences, where the static
 * getStatus helpers read it from any context. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. CANCEL is caught in onStartCommand on the main thread so
 * it can reach work already running.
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

public class Audio450622_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file and key for the last status, so the status can still be read after this
	 * service instance is gone.
	 */
	private static final String PREFS = "com.mivorio.dev710560.app877001.Audio450622.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	public static String getPrefix() { return "com.mivorio.dev710560.app877001.Audio450622.PlaylistManager." ; }

	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored copy of any age is used.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio450622_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	
	/**
	 * Static so it outlives each service instance and is reachable through getCurrentPlaylist;
	 * written by LOAD, EXPAND and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private static final String BROADCAST_PLAYLIST_ERROR = getPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * These hold the job in progress so cancel and onDestroy can stop it; savePlaylist also
	 * replaces loader with a saver.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;

	
	public Audio450622_PlaylistManager() {
		super("Audio450622_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader field holds the saver from savePlaylist, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, before super queues the intent, because onHandleIntent would
		// only reach it after the current job. The cancelled flag stays set for the rest of this
		// instance, so LOAD or EXPAND intents still queued behind it end as cancelled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
						
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a stored copy may be at most 86400000 ms (24 hours) old.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			Playlist playlist = null;
			
			// A null or empty filename ends with ERROR_LOADING; a null name is left out of the
			// error broadcast.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
			} else {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String)null);
				return;
			}
			
			// Any cancellation, whether of the service, the loader or an expander left from an
			// earlier EXPAND, reports CANCELLED_LOADING even if the load succeeded, and
			// currentPlaylist is left unchanged.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
				if (playlist != null) {
				    if (playlist != null) {
				        final Intent loadedIntent = new Intent();
				        loadedIntent.setAction(BROADCAST_LOADED);
				        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = playlist;
				        loadedIntent.putExtra(EXTRA_FILENAME, filename);
				        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(loadedIntent);
				    }
				} else {
				    // The status here was set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
				    // or still LOADING when the loader failed without throwing.
				    final Intent notLoadedIntent = new Intent();		   
				    notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
				    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				    broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, (String)null);
			}
				
		} else if (ACTION_EXPAND.equals(action)) {

			updateStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the playlist from an earlier load; with none, ERROR_EXPANDING is
			// broadcast without filename or id.
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String playlistId = playlist.id;

				// All four ids must be supplied: 0 is not a valid resource id, and getStringArray
				// throws for an id it cannot find.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than empty; a null filename passes
				// this test, but savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlist.id);
					return;
				} else if (playlist != null) { // should always be true
					final Resources res = getResources();
					if (res != null) {
						// The expander takes the loaded playlist's id and title, then its key and
						// its repeat, shuffle and load modes are copied so the expanded playlist
						// keeps them before the four string arrays are added as tracks.
						builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (builder != null) {
							
							String[] files = res.getStringArray(filesResId);		                                    
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							builder.key = playlist.key;
							builder.repeatMode = playlist.repeatMode;
							builder.shuffleMode = playlist.shuffleMode;
							builder.loadMode = playlist.loadMode;
							
							expandedPlaylist =
							        builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked first, so an expander cancelled during the build reports
				// CANCELLED_EXPANDING whatever build returned.
				if (builder != null && builder.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
				} else if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and the broadcast is
					// sent.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);						
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED before
					// SAVED or the save error.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistId);
				}

			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
			}
			
		} else if (ACTION_SAVE.equals(action))	{

			// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; with no current
			// playlist it goes straight to ERROR_SAVING.
			updateStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
			;
		}
	}

	/**
	 * Returns a playlist only when the load finished, was not cancelled and passed the age check;
	 * otherwise it returns null and the status says why. The loader is stored in the field before
	 * loading so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {				
				// Taken before the load. With a 24-hour limit, a copy modified 25 hours earlier
				// has age 90000000 > 86400000 and is treated as STALE. A timestamp in the
				// future gives a negative age and is also stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// a stored copy older than the allowed age is not used
					if (maxAgeMillis > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this handler must stay
				// ahead of the general one to report NOT_FOUND instead of ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Every failure, whether a null playlist, a null or empty filename or an IOException, falls
	 * through to ERROR_SAVING and an error broadcast; only success returns early, after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// The saver replaces the loader field, which onDestroy does not cancel while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
		    if (loader == null) {
		        return;
		    }
		    try {
		        loader.save(this, filename);
		        updateStatus(PlaylistStatus.SAVED);
		        broadcastPlaylistSaved(filename);
		        return;
		    } catch (IOException e) {                                         
		        e.printStackTrace();
		    }
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	/**
	 * Each change is written to the field and to preferences; commit writes synchronously, so
	 * getStatus from another component sees it once this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPreference(PREF_STATUS, newStatus);
	}
	
	private void saveStatusPreference(String pref, PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(pref, status.name());
				ed.commit();
			}
		}
	}
		
	/**
	 * The status name is read from the field, so updateStatus must run before this; a null
	 * filename or id is left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);                                    
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the stored status, or UNKNOWN if none was ever written; valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) { 
				status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
}
