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

// A service to manage loading/expanding/saving playlists in a worker thread.
public class Audio450626_PlaylistManager extends IntentService {
	// broadcast action published to indicate the playlist was loaded successfully
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	// broadcast action published to indicate that the playlist was NOT loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// broadcast action published to indicate that the playlist was saved successfully
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// broadcast action published to indicate that the playlist was expanded successfully
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// broadcast action published to indicate that an error occurred
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.ERROR";
	
	// extra with the current status
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS";

	// the file name of the playlist to load or save
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME";
	
	// max age in milliseconds of locally stored playlist (only for action load)
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// id of the playlist resulting from loading or expanding
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID";
	
	// for EXPAND -- resource IDs for the string arrays used to expand the playlist
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// for EXPAND -- if this extra is true and the filename extra is not empty,
	//               after expanding, the expanded playlist will be saved with the given file name
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// the broadcast manager
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = "com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.action.CANCEL";
	
	// to cancel we just set this flag
	private volatile boolean cancelRequested;

	// for loading
	private volatile Playlist.PlaylistLoader loader = null;

	// for expanding
	private volatile Playlist.PlaylistExpander expander = null;

	// the most recently loaded or expanded playlist
	private static Playlist currentPlaylist;

	public static final String PREFERENCES_NAME = "com.mivorio.dev710560.app877001.Audio450626.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio450626_PlaylistManager() {
	    super("Audio450626_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio450626_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the age check off, so any stored playlist is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startLastModified = System.currentTimeMillis();
				loader.load(this,filename);
				
				// if the loader has failed or cancelled loading, return null
				if (loader.isCancelled() || loader.isFailed()) {
					return(null);
					}

				// The age is measured from the time taken before loading, so a slow load doesn't
				// count against it. With max age 86400000 and a file modified 90000000 ms earlier,
				// the difference exceeds the limit and the result is STALE. A negative difference
				// means the file time is ahead of the clock, and that is rejected too.
				if (maxAgeMilliseconds > 0 && (startLastModified - loader.timestamp < 0 || startLastModified - loader.timestamp > maxAgeMilliseconds)) {
					// the stored playlist is dated in the future or is older
					// than our max accepted age
					setStatus(PlaylistStatus.STALE);
					playlist = null;
					}
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the loaded broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
					}
				} 
			catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return(playlist);
		}
	
	static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The stored name must match a PlaylistStatus constant, or valueOf throws.
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return(status);
		}

	public static String getPreferencesName() {
		return "com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.";
		}

	/* package */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
		}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && !(filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					} 
				catch (IOException e) {
					e.printStackTrace();
					}
				}
			}
		// Every failure ends here: a null playlist, a null or empty filename, or an IOException.
		// All of them report ERROR_SAVING with BROADCAST_ERROR.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			}
		}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is persisted with a synchronous commit so that the static isExpanding-style
		// checks read it from preferences, outside this instance.
		saveStatus(KEY_STATUS,status);
		}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio450626_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio450626_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
		}

	private void saveStatus(String key, PlaylistStatus status) {
		Context context = this;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				prefsEdit.commit();
				}
			}
		}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio450626_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell which operation failed.
		intent.putExtra(Audio450626_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Audio450626_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Audio450626_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
		}
	
	// static accessor
	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
		}
	
	// static accessor
	/* package */ static boolean isExpanding(ContextWrapper wrapper) {
		return (getSavedStatus(wrapper) == PlaylistStatus.EXPANDING);
		}

	// static accessor
	/* package */ static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getSavedStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}
	
	// static accessor
	/* package */ static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getSavedStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast uses it, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}

	@Override
	public void onDestroy() {
		// if we're destroyed while loading, tell the loader to cancel loading
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
		}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
				// The status is set before the filename check, so an empty name goes from LOADING
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the max age defaults to 86400000 ms, which is 24 hours;
				// an explicit 0 turns the age check off.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The expander field may still hold one from an earlier EXPAND on this
					// instance; if that one was cancelled, this load is reported as cancelled too.
					if (cancelRequested ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
						}
					else {
						// if the playlist is still null, broadcast that it wasn't loaded
						if (playlist == null) {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
							}
						else {
							// broadcast that we loaded successfully
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on success; on failure the
								// previous one remains.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
								}
							}
						}
					}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					}
				}
	        else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	        	// The static field is read once so that the whole expand works on one playlist
	        	// even if it is replaced meanwhile.
	        	final Playlist playlistToExpand = currentPlaylist;
	        	if (playlistToExpand != null) {
		        	final String expandingPlaylistId = playlistToExpand.id;
					// A missing resource ID extra defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(expandedPlaylistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistToExpand.id);
						return;
						}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id,playlistToExpand.title);
							if (expander != null) {
								final String[] expandedMedia = resources.getStringArray(filesResId);
								final String[] expandedTitles = resources.getStringArray(titlesResId);
								final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
								final String[] expandedMediaTypes = resources.getStringArray(trackTypesResId);
								expander.key = playlistToExpand.key;
								expander.repeatMode = playlistToExpand.repeatMode;
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expander.loadMode = playlistToExpand.loadMode;
								Playlist playlist = expander.addTracks(
										expandedMedia, 
										expandedTitles,
										expandedDescriptions,
										expandedMediaTypes).build();
								expandedPlaylist = playlist;
								}
							}
						}
					// A cancel that arrived during expanding takes priority over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,expandingPlaylistId);
						}
					else {
						if (expandedPlaylist != null) {
							// we expanded ok
							setStatus(PlaylistStatus.EXPANDED);

							// now tell the AudioService about this playlist
							AudioService.onPlaylistExpanded(playlistToExpand);
							
							// make a note of the new playlist, then broadcast to notify
							// that we're done expanding
							if (expandedPlaylist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
								}
							
							// save the expanded playlist now if we were asked to
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist,expandedPlaylistFilename);
								}
							}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,expandingPlaylistId);
							}
						}
	        		}
	        	else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
	        		}
				}
	        else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and falls back to ERROR_SAVING if there is no
				// current playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				}
	        else if (ACTION_CANCEL.equals(action)) {
	        	// cancelling is handled in onStartCommand
	    		}
			}
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a cancel request is handled here, since the worker thread
		// may be busy with an earlier action
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing here clears this flag, so every load or expand handled later by this
			// instance also ends as cancelled.
			cancelRequested = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
		}
	}
