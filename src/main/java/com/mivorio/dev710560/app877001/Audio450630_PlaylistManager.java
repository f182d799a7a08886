/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and persists a PlaylistStatus in private shared
 * preferences, so the static helpers can report progress from any context. A load reads a file
 * through Playlist.PlaylistLoader, accepts it only if it is fresh enough, and publishes it as the
 * static current playlist. An expand builds a new playlist from that current one plus string-array
 * resources and may then save it; a save writes the current playlist. Cancel requests skip the
 * queue in onStartCommand, set a flag and cancel whichever loader or expander is active.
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

public class Audio450630_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the "STATUS" key, written by putStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app877001.Audio450630.PlaylistManager";
	
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS";
	
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile. It holds the loader of the latest load or save, so after a save it is the
	 * saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Static so the playlist outlives a service instance. It is replaced only after a successful
	 * load or expand, and expand and save requests read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the persisted status. sendErrorBroadcast and the not-loaded broadcast read this
	 * field, so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so every later request handled by the same
	 * service instance also sees it.
	 */
	private volatile boolean cancelled;
	
	public Audio450630_PlaylistManager() {
		super("Audio450630_PlaylistManager");
	}
	
	/**
	 * Get the prefix that is prepended to all action and broadcast strings
	 * @return action prefix
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.";
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist new playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Return the current playlist
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Create an intent for sending a file load request to this service.
	 * @param context context
	 * @param filename filename of playlist to load
	 * @return load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio450630_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age makes loadPlaylist skip the age check and accept the file however old
		// it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Return whether playlist saving or expanding is in progress
	 * @param context context
	 * @return true if playlist saving or expanding is in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return whether playlist loading or expanding is in progress
	 * @param context context
	 * @return true if playlist loading or expanding is in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return whether playlist expanding in progress
	 * @param context context
	 * @return true if playlist expanding is in progress
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return persisted status of playlist operation
	 * @param context context
	 * @return status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get local broadcaster
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel loader and expander
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancelling loading or expanding?
			if (ACTION_CANCEL.equals(action)) {
				// Cancel playlist load and/or expand
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stop the service
				stopSelf();
			}
		}
		// Every intent, including a cancel, is still passed on so that IntentService queues it; a
		// queued cancel matches no branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		86400000L);
                // A missing or empty filename is rejected before any loader is created, and the
                // error broadcast then has no filename extra when the filename is null.
                if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes priority over a result: if any cancel flag is set when
                // loadPlaylist returns, the playlist is discarded and CANCELLED_LOADING is
                // reported.
                if (cancelled || (loader != null && loader.isCancelled()) 
                		|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
                	sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                	if (playlist != null) {
        				Intent localIntent = new Intent();
        	            localIntent.setAction(PLAYLIST_LOADED_ACTION);
        	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            // The static current playlist is set before the broadcast goes out, so
        	            // receivers that call getCurrentPlaylist see the new one.
        	            currentPlaylist = playlist;
        				localIntent.putExtra(EXTRA_FILENAME, filename);
        				localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	            localBroadcaster.sendBroadcast(localIntent);
                	}
                } else {
    				// Reached when loadPlaylist returned null. EXTRA_STATUS carries the status it
    				// left: STALE for an old file, NOT_FOUND, ERROR_LOADING, or still LOADING when
    				// the loader reported failure without throwing.
    				Intent localIntent = new Intent();
    	            localIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
    	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            localIntent.putExtra(EXTRA_STATUS, status.name());
    				localIntent.putExtra(EXTRA_FILENAME, filename);
    	            localBroadcaster.sendBroadcast(localIntent);
    			}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion always starts from the static current playlist, so an earlier load
            	// must have succeeded; otherwise ERROR_EXPANDING is sent with no extras.
            	Playlist unexpandedPlaylist = currentPlaylist;
            	if (unexpandedPlaylist != null) {
            		String playlistId = unexpandedPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                	boolean savePlaylist = false;
            		// A null filename passes this test, so saving can still be requested;
            		// savePlaylist then rejects the null and reports ERROR_SAVING.
            		if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		}
            		Playlist expandedPlaylist;
                    if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	sendErrorBroadcast(null, unexpandedPlaylist.id);
                    	return;
                    } else if (unexpandedPlaylist != null) {
            			Resources resources = getResources();
            			if (resources != null) {
            				expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, 
            						unexpandedPlaylist.title);
            				if (expander != null) {
            					String[] fileUrls = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
            					// Key, repeat, shuffle and load modes are copied so the expanded
            					// playlist keeps the settings of the playlist it replaces.
            					expander.key = unexpandedPlaylist.key;
            					expander.repeatMode = unexpandedPlaylist.repeatMode;
            					expander.shuffleMode = unexpandedPlaylist.shuffleMode;
            					expander.loadMode = unexpandedPlaylist.loadMode;
            					expandedPlaylist = expander.addTracks(fileUrls, trackTitles, trackDescriptions, trackTypes)
	            						.build();
            				} else {
            					expandedPlaylist = null;
            				}
            			} else {
            				expandedPlaylist = null;
            			}
            		} else {
            			expandedPlaylist = null;
            		}
            		// A cancel that reached the expander during addTracks or build overrides its
            		// result.
            		if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	sendErrorBroadcast(null, playlistId);
            		} else if (expandedPlaylist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					// AudioService is notified with the unexpanded playlist, before the static
    					// current playlist is replaced by the expanded one.
    					AudioService.onPlaylistExpanded(unexpandedPlaylist);
    					if (expandedPlaylist != null) {
    						Intent localIntent = new Intent();
    			            localIntent.setAction(PLAYLIST_EXPANDED_ACTION);
    			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			            currentPlaylist = expandedPlaylist;
    						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    			            localBroadcaster.sendBroadcast(localIntent);
    					}
    					// Saving runs only after the expanded broadcast, so receivers get
    					// PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
    					if (savePlaylist) {
    						savePlaylist(expandedPlaylist, filename);
    					}
            		} else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	sendErrorBroadcast(null, playlistId);
            		}
            	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Save playlist to file
				setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the static current playlist is at this moment; a null playlist or
            	// a missing filename gives ERROR_SAVING.
            	savePlaylist(currentPlaylist, 
            			intent.getStringExtra(EXTRA_FILENAME));
            }
		}
	}
	
	/**
	 * Loads the file through a new loader, stored in the field so it can be cancelled. It returns
	 * the playlist only when the file loaded, was neither cancelled nor failed, and is fresh
	 * enough. Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is taken before loading, so the age does not include the time spent
        		// reading the file.
        		long now = System.currentTimeMillis();
                loader.load(Audio450630_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the default one-day limit, a timestamp 172800000 ms before now
                    // gives an age of twice the limit, so the file is STALE. A timestamp later
                    // than now gives a negative age and is also STALE unless the limit is zero or
                    // less.
                    long playlistAge = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0L 
                            || (playlistAge >= 0L && playlistAge <= maxAgeMillisecs)) {
        				playlist = loader.getPlaylist(Audio450630_PlaylistManager.this);
    					setStatus(PlaylistStatus.FRESH);
    					// AudioService learns of the loaded playlist before the caller publishes
    					// it as current.
    					AudioService.onPlaylistLoaded(playlist);
                    } else {
    					setStatus(PlaylistStatus.STALE);
                    }
                }
        	} catch (FileNotFoundException e) {
   				// FileNotFoundException is a subclass of IOException, so it must be caught first
   				// to get its own NOT_FOUND status.
   				setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
	}

	/**
	 * Writes the playlist to the file and broadcasts PLAYLIST_SAVED. A rejected argument or an
	 * IOException falls through to ERROR_SAVING and an error broadcast, which includes the
	 * filename when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, which is why onDestroy checks for SAVING
			// before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
        	try {
        		loader.save(Audio450630_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returning here skips the error path below, which every other route reaches.
				return;
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Updates the field read by the broadcasts and persists the same value for the static status
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(statusKey, status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				edit.commit();
			}
		}
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Send an error message from this thread
	 */
	private void sendErrorBroadcast(final String filename, 
			final String playlistId) {
		Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set it first. The filename and playlist id
        // are added only when they are not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(intent);
	}
}
