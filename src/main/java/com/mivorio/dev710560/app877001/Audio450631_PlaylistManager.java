/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so other components can poll it through the static
 * getStatus helpers while the work runs. The last loaded or expanded playlist is kept in a static
 * field, so expand and save requests act on whatever an earlier load or expansion left there.
 * Cancel intents are handled in onStartCommand on the main thread, where they flag the loader, the
 * expander and a cancelled field that the worker checks.
 */
package com.mivorio.dev710560.app877001;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev710560.app877001.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app877001.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio450631_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app877001.Audio450631.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app877001.Audio450631.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app877001.Audio450631.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app877001.Audio450631.PlaylistManager.action.CANCEL";

	public final static String EXTRA_FILENAME = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app877001.Audio450631.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app877001.Audio450631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app877001.Audio450631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app877001.Audio450631.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = "com.mivorio.dev710560.app877001.Audio450631.PlaylistManager.broadcast.ERROR";

	/**
	 * Set on the main thread and read on the worker thread, hence volatile; it is never reset, so
	 * once set, every later load or expand handled by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value last written through setStatus; broadcastError and the not-loaded broadcast
	 * put its name in their extras, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;
	
	// Broadcast manager
	private LocalBroadcastManager broadcastManager; 

	/**
	 * Static, so it outlives a single service instance and is reachable through the static
	 * accessors; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist; 

	/**
	 * Returns UNKNOWN until setStatus has stored something; setStatus writes the enum's name(),
	 * which valueOf turns back into the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				"com.mivorio.dev710560.app877001.Audio450631.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the name of the preferences file that holds STATUS, followed by a dot.
	 */
	public static String getPrefsPrefix() {
		return "com.mivorio.dev710560.app877001.Audio450631.PlaylistManager.";
	}

	public Audio450631_PlaylistManager() {
		super("Audio450631_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcastManager is set before any
		// broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	// Trigger cancellation of background downloading:
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker, so
		// cancelling works by changing state the worker checks; the intent is still passed to
		// super and later reaches onHandleIntent, where it is ignored.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Kill any background download:
			if (playlistStore != null) {
				playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			// Cancel any playlist expansion:
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf(); // Cancel any remaining tasks...
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Shut down any background loading (unless saving) or expansion:
	@Override
	public void onDestroy() {
		// The loader is skipped while status is SAVING because savePlaylist reuses playlistStore
		// for writing.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit() writes synchronously, so when a broadcast follows setStatus, a receiver calling
	 * getStatus already reads the new value.
	 */
	private void saveStatusPref(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app877001.Audio450631.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(name, value.name());
				edit.commit();
			}			
		}				
	}
	
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		saveStatusPref("STATUS", s);
	}

	/**
	 * Because the max age is set to zero, onHandleIntent never falls back to its one-day default
	 * for intents built here.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent requestIntent = new Intent(
				Audio450631_PlaylistManager.ACTION_LOAD, null, 
				context, Audio450631_PlaylistManager.class);
		requestIntent.putExtra(Audio450631_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check:
		requestIntent.putExtra(Audio450631_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L); 
		return requestIntent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Intent broadcastIntent;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when
				// the extra is missing.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename skips loading entirely and ends as ERROR_LOADING with
				// an error broadcast.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes priority over a result: even if a playlist came back, a
					// cancel during loading reports CANCELLED_LOADING and the playlist is not
					// stored.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Tell the world that we are truly ready to play:
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it with
							// getLoadedPlaylist right away.
							setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or left
						// LOADING because the loader was cancelled or failed without throwing; the
						// status name goes in the extra.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getLoadedPlaylist();
				if (sourcePlaylist != null) {
					final String id = sourcePlaylist.id;
					// Each id defaults to 0 when missing; each must name a string-array resource,
					// because all four are read with getStringArray and passed together to
					// addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Trace: an empty filename gives false; a null filename is not equal to "", so
					// the extra is read, and if it is true, savePlaylist rejects the null name and
					// reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) 
							? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) 
									: false;
					Playlist playlist = null;
					// A cancel that arrived before expansion started returns here, before any
					// expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							this.playlistExpander = new PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copying the key and the repeat, shuffle and load modes carries
								// the source playlist's settings into the expanded one.
								playlistExpander.key = sourcePlaylist.key; 
								playlistExpander.repeatMode = sourcePlaylist.repeatMode;
								playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
								playlistExpander.loadMode = sourcePlaylist.loadMode;
								playlist = playlistExpander.addTracks(files, titles, descriptions, 
										trackTypes).build();
							}
						}
					}
					// The expansion may have been cancelled while it was running:
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist here; the expanded playlist
						// replaces the stored one just below.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						// Tell the world we're finished, then optionally call save()
						// upon the expanded playlist:
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// receivers see EXPANDED before SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no loaded playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { 
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expansion stored; if nothing was stored,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// This is handled in onStartCommand, ignore it here.
			}
		}
	}
	
	// Thread worker functions
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning this to playlistStore lets onStartCommand and onDestroy reach the saver.
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Some thread utility functions
	private void broadcastPlaylistSaved(final String pFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, pFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Callers pass null for whichever of filename and id they lack, and that extra is left out;
	 * the status extra comes from the field, so setStatus must run first.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the playlist only when the load succeeds and is recent enough; otherwise it returns
	 * null and the status is NOT_FOUND, ERROR_LOADING or STALE, or stays unchanged if the loader
	 * was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long latestPlaylistAgeMillis) {
		Playlist result = null;
		this.playlistStore = new PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// Example: with a max age of 86,400,000 and a stored timestamp two hours before
				// now, ageMillis is 7,200,000, which is within the limit, so the result is FRESH;
				// a timestamp later than now gives a negative age and STALE, unless the max age is
				// 0 or less.
				long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (!this.playlistStore.isCancelled() 
						&& !this.playlistStore.isFailed()) {
					long ageMillis = now - this.playlistStore.timestamp;
					if (latestPlaylistAgeMillis <= 0L || 
							(ageMillis >= 0L && ageMillis <= latestPlaylistAgeMillis)) {
						result = this.playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);			
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to be reported separately from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Static, so code outside the service can replace the playlist that later EXPAND and SAVE
	 * requests use.
	 */
	static void setLoadedPlaylist(Playlist aNewPlaylist) {
		Audio450631_PlaylistManager.loadedPlaylist = aNewPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return Audio450631_PlaylistManager.loadedPlaylist;
	}
}
