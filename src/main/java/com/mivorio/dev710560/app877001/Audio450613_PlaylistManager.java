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
 * IntentService runs queued intents one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. The volatile fields carry cancellation between the two.
 */
public class Audio450613_PlaylistManager extends IntentService {
    /**
	 * Create an intent that loads a Playlist from a file without an age limit.
	 * 
	 * @param context
	 * @param filename filename for Playlist
	 * @return the load intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.action.LOAD", null, context, Audio450613_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);
		// 0 turns off the age check in loadPlaylist. If this extra is absent, onHandleIntent uses
		// a default of one day (86400000 ms = 24 * 60 * 60 * 1000).
		intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

		return intent;
	}

	/**
	 * Static, so it outlives each service instance and can be read by the static getter when no
	 * service is running.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Replaced on each load or save. It is read from the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

    /**
     * Constructor.
     */
    public Audio450613_PlaylistManager() {
        super("Audio450613_PlaylistManager");
    }

    /**
     * 
     * load Playlist from file.
     * 
     * @param filename filename for Playlist
     * @param maxAgeInMilliseconds maximum age in milliseconds. If greater than 0 and the file age is negative or > maxAge, Playlist is not read and the status is set to STALE.
     * @return Playlist, or null if it was not loaded
     */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Age is measured from when loading began. With a max of 86400000, an age of
				// exactly 86400000 still counts as FRESH. A file timestamp 1000 ms ahead of start
				// gives age -1000, which counts as STALE.
				final long start = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load or a load with an error returns null without changing the
				// status, so it stays LOADING as set by the caller.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = start - loader.timestamp;

					if ((maxAgeInMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeInMilliseconds))) {
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told here. currentPlaylist itself is replaced later, and
						// only if the load was not cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * return a PlaylistStatus saved in the SharedPreferences
	 * @param context
	 * @return UNKNOWN if the status was not found. Otherwise the saved PlaylistStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This file name must match the one saveStatus writes to.
		final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager", Context.MODE_PRIVATE);

		if ((preferences != null) && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// current enum constant.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

    
    /**
     * Get the prefix of this service's action and broadcast names
     * @return name prefix
     */
    public static String getPackagePrefix() {
        // Action and broadcast names start with this prefix. Extra keys use a different prefix
        // that has no Audio450613 part.
        return "com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.";
    }
    
    /**
     * @param playlist The new current Playlist. Can be null.  
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist= playlist;
    }
	
	/**
	 * 
	 * Save current Playlist.
	 * 
	 * @param playlist Playlist to save
	 * @param filename name of file to save
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING plus an error broadcast.
		if ((playlist != null) && 
		    (filename != null) && !"".equals(filename)) {
			
			// SAVING must be set before the save starts, because onDestroy leaves a loader running
			// while the status is SAVING.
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
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * update saved and current status to status provided.
	 * 
	 * @param status status new status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError and the not-loaded broadcast read it when
		// sending.
		this.status = status;

		saveStatus("STATUS", status);
	}

	/**
	 * 
	 * save name/value pair in PlaylistStatus format in the Preferences XML file.
	 * 
	 * @param name name of the preference
	 * @param status status to save
	 */
	private void saveStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(name, status.name());
				
				// commit writes synchronously, so readStatus from another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * broadcast that a Playlist was saved.
	 * 
	 * @param playlistFileName name of the saved file
	 */
	private void broadcastPlaylistSaved(final String playlistFileName) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", playlistFileName);

			// broadcaster is only set in onCreate, so this must not run before the service is
			// created.
			broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * broadcast error info.
	 * 
	 * @param fileName (optional) the file name to use for the error.
	 * @param playlistID (optional) ID of playlist
	 */
	private void broadcastError(final String fileName, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (playlistID != null) {
		    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * 
	 * get the current Playlist.
	 * 
	 * @return the current Playlist, or null if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Return whether or not the saved status says the Playlist is being expanded.
     * @param context Context
     * @return true if and only if the saved status is EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return whether or not the saved status says the Playlist is being either loaded or expanded.
     * @param context Context
     * @return true if and only if the saved status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return whether or not the saved status says the Playlist is being either saved or expanded.
     * @param context Context
     * @return true if and only if the saved status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop unfinished loading (not saving) and expanding work.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && 
		    (loader.isPending() || loader.isRunning())) {
			// Unlike onStartCommand, this does not set cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME");
				// Callers that omit this extra get a one-day limit. createLoadIntent passes 0 to
				// mean no limit.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A CANCEL handled on the main thread during the load trips one of these
					// flags. The result is then dropped, currentPlaylist is kept, and
					// CANCELLED_LOADING is broadcast.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
							    final Intent broadcastIntent = new Intent();
							    broadcastIntent.setAction("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.PLAYLIST_LOADED");
							    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							    // Set before sending, so receivers calling getCurrentPlaylist get
							    // the new playlist.
							    currentPlaylist= playlist;
							    
								broadcastIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// This carries whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING if the loader reported an error.
							broadcastIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", filename);

							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean playAfterExpanding = false;

				Playlist playlist = null;
				Playlist original = getCurrentPlaylist();

				if (original != null) {
					final String playlistID = original.id;
					// A missing extra gives ID 0, which names no resource, so getStringArray
					// throws Resources.NotFoundException.
					final int filesID = intent.getIntExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesID = intent.getIntExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsID = intent.getIntExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesID = intent.getIntExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME");

					// A null filename still passes this test. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        playAfterExpanding = true;
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, original.id);

						return;
					} else if (original != null) {
						final Resources res = getResources();

						if (res != null) {
							// The new builder keeps the original's id and title. The playback
							// flags are copied next.
							expander = new Playlist.PlaylistExpander(original.id, original.title);

							if (expander != null) {
								final String[] files = res.getStringArray(filesID);
								final String[] titles = res.getStringArray(titlesID);
								final String[] descriptions = res.getStringArray(descriptionsID);
								final String[] tracks = res.getStringArray(trackTypesID);

								expander.key = original.key;
								expander.repeatMode = original.repeatMode;
								expander.shuffleMode = original.shuffleMode;
								expander.loadMode = original.loadMode;

								playlist = expander.addTracks(files, titles, descriptions, tracks).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(original);

						if (playlist != null) {
						    final Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						    // Replaced before the broadcast so receivers see the expanded
						    // playlist.
						    currentPlaylist= playlist;
						    
							broadcastIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (playAfterExpanding) {
							// Runs after the EXPANDED broadcast, so listeners then see SAVING
							// followed by SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String file = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME");

				// This saves whatever is current when the intent is handled. If it is null, the
				// result is ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), file);
			} else if ("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here; onStartCommand() handles cancelling.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) && "com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This runs on the main thread before the worker takes the intent, so in-flight work
			// sees it. The flag is never reset for this instance.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still queued here. onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
