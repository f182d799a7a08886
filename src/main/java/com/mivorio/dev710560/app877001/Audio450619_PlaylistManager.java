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
 * 
 * {@link IntentService} subclass for handling asynchronous load requests of 
 * playlists from files.
 * 
 */
public class Audio450619_PlaylistManager extends IntentService {
	  /**
	   * The load, expand, save and cancel actions and the broadcast actions all start with this
	   * prefix.
	   */
	  public static String getActionPrefix() {
		  return(ACTION_PREFIX);
	  }

	/**
	 * Builds an Intent to load a playlist from a file.
	 * 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio450619_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No maximum age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		// Without this extra, onHandleIntent uses the 24-hour default. 0 makes loadPlaylist skip
		// the age check.
		return intent;
	}
	
	/**
	 * Returns the {@link Playlist} in memory from the last playlist load.
	 * 
	 * @return {@link Playlist} from the last playlist load
	 */
	static Playlist getSharedPlaylist() {
		return(sharedPlaylist);
	}
	
	/**
	 * Returns an instance of {@link PlaylistStatus} that represents the status
	 * of the last playlist operation (load or save) or {@link PlaylistStatus}.UNKNOWN
	 * if the status has never been set.
	 * 
	 * @param context the application context to be used to access the status
	 * @return the status of the last playlist operation
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is stored in preferences so it can be read without a running service
        // instance. Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(STATUS_TAG)) {
        	// valueOf throws if the stored name matches no current PlaylistStatus constant, for
        	// example after a constant is renamed.
        	status = PlaylistStatus.valueOf(settings.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
	}
	
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Audio450619_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	/**
	 * Returns <code>true</code> if a playlist is being expanded.
	 * 
	 * @param context the application context to be used to access the status
	 * @return <code>true</code> if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns <code>true</code> if the playlist is being loaded or expanded.
	 * 
	 * @param context the application context to be used to access the status
	 * @return <code>true</code> if the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns <code>true</code> if the playlist is being saved or expanded.
	 * 
	 * @param context the application context to be used to access the status
	 * @return <code>true</code> if the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private final static String CLASS_NAME = Audio450619_PlaylistManager.class.getSimpleName();

	/**
	 * Changing this name also changes every action string and loses the stored status.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev710560.app877001.Audio450619.PlaylistManager";

	// Status constants
	private final static String STATUS_TAG = "STATUS";

	// Intent action constants
	private final static String ACTION_PREFIX = PREFS_NAME + ".";
	private final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	// Intent extra constants
	private final static String EXTRA_PREFIX = "com.mivorio.dev710560.app877001.PlaylistManager.";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Used only when a load intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private final static long LOAD_DEFAULT_MAX_AGE_MILLISECS = 86400000L;		// 24 hours
	
	/**
	 * Holds the last loaded or expanded playlist. EXPAND reads it as its compressed input and SAVE
	 * writes it.
	 */
	private static Playlist sharedPlaylist;

	// Status of the last playlist operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
	 * stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel it. savePlaylist also uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
    private LocalBroadcastManager broadcastManager;

    public Audio450619_PlaylistManager() {
		// Names the worker thread.
		super(CLASS_NAME);
	}

	@Override
    public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * Stops any pending loading or expanding tasks.
	 * Do not stop a pending save until it's safely completed.
	 */
	@Override
	public void onDestroy() {
		// The loader field also holds a save in progress. The SAVING check keeps a save from being
		// cancelled part-way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before validation so an error broadcast carries ERROR_LOADING rather than a
			// stale status.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns non-null only when FRESH.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Do nothing more if the service or a task has been cancelled
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent bIntent = new Intent();
					bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Updated before the broadcast so receivers calling getSharedPlaylist get the
					// new playlist.
					sharedPlaylist = playlist;
					bIntent.putExtra(EXTRA_FILENAME, filename);
					bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bIntent);
				}
			} else {
				Intent bIntent = new Intent();
				bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
				// loader reported failure.
				bIntent.putExtra(EXTRA_STATUS, status.name());
				bIntent.putExtra(EXTRA_FILENAME, filename);	
				broadcastManager.sendBroadcast(bIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot, because sharedPlaylist is replaced by the expanded playlist below. The ID
			// is captured for error broadcasts.
			final Playlist compressedPlaylist = sharedPlaylist;
			if (compressedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String compressedPlaylistID = compressedPlaylist.id;
			// A missing extra leaves 0, which getStringArray cannot resolve.
			final int fileNamesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, compressedPlaylist.id);
				return;
			} else if (compressedPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					String[] fileNames;
					String[] titles;
					String[] descs;
					String[] trackTypes;
					
					// Stored in the field before expanding so a cancel request can stop it
					// mid-expand.
					expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.title);
					if (expander != null) {
						fileNames = res.getStringArray(fileNamesResID);
						titles = res.getStringArray(titlesResID);
						descs = res.getStringArray(descsResID);
						trackTypes = res.getStringArray(trackTypesResID);
						expander.key = compressedPlaylist.key;
						expander.repeatMode = compressedPlaylist.repeatMode;
						expander.shuffleMode = compressedPlaylist.shuffleMode;
						expander.loadMode = compressedPlaylist.loadMode;
						expandedPlaylist = expander.addTracks(fileNames, titles, descs, trackTypes).build();
					}
				}
			}
			// Checked before the result, so a cancelled expand reports CANCELLED_EXPANDING even if
			// it produced a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, compressedPlaylistID);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the compressed playlist, not the expanded one.
				AudioService.onPlaylistExpanded(compressedPlaylist);
				if (expandedPlaylist != null) {
					Intent bIntent = new Intent();
					bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// A later SAVE intent saves this expanded playlist.
					sharedPlaylist = expandedPlaylist;
					bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(bIntent);
				}
				if (saveAfterExpanding) {
					// Moves the status on from EXPANDED to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename); 	
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, compressedPlaylistID);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}	
	
	/*
	 * Handles cancel requests immediately, before the queued intents are processed.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while the worker may still be
		// busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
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
		// Still queues the intent. A cancel intent reaching onHandleIntent does nothing.
		return(super.onStartCommand(intent, flags, startId));
	}

	/*
	 * Saves the playlist to a file. If the playlist or filename parameter is missing or empty,
	 * or the save fails, the status is set to ERROR_SAVING and an error is broadcast.
	 * 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Empty or missing input fails without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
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
			return;
		} catch (IOException e) {
			// Falls through to the error status and broadcast below.
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*
	 * Loads a playlist from a file if it exists and it is fresh enough.
	 * Otherwise (it doesn't exist or it's too old) returns null.
	 * 
	 * if maxAgeMillisecs is zero no check is done for maximum age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return(null);
		}
		try {
			// Taken before loading so the load time does not count toward the age.
			long nowMillisecs = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return(null);
			}
			// Example: saved at 10:00, now 11:00 gives 3,600,000 ms, which is fresh under the
			// 24-hour default. A timestamp in the future gives a negative age, which counts as
			// stale unless the age check is off.
			long playlistAgeMillisecs = nowMillisecs - loader.timestamp;
			if (maxAgeMillisecs <= 0L || playlistAgeMillisecs >= 0L && playlistAgeMillisecs <= maxAgeMillisecs) {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return(playlist);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings == null) {
			return;
    	}
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
        	return;
        }
        editor.putString(key, value.name());
        // commit writes synchronously, so readStatus sees the value once setStatus returns.
        editor.commit();
	}
	
	private void setStatus(PlaylistStatus status) {
		// The in-memory copy feeds the broadcasts and onDestroy. The stored copy feeds readStatus.
		this.status = status;
		saveStatus(STATUS_TAG, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bIntent);
	}
	
	private void broadcastError(String filename, String playlistID) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from the status set just before this call.
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(bIntent);
	}
}
