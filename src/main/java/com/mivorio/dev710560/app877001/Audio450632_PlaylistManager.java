/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by intent action, and reports each outcome as a local broadcast. Progress goes both to
 * the volatile status field and to private SharedPreferences, so other components can poll it with
 * only a context through readStatus and the isLoading, isExpanding and isSaving helpers. Expand
 * and save act on the shared static currentPlaylist, and a successful load or expand replaces it.
 * A CANCEL intent is caught in onStartCommand on the main thread, before it is queued, and flags
 * the running loader or expander so the worker notices and reports the cancellation.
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

public class Audio450632_PlaylistManager extends IntentService
{
	/**
	 * Request actions are built from this prefix and broadcast actions from its "broadcast."
	 * branch; getActionPrefix exposes it so receivers can match them.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.";

	private static final String ACTION_BASE = Audio450632_PlaylistManager.ACTION_PREFIX + "action.";

	private static final String ACTION_CANCEL 	= Audio450632_PlaylistManager.ACTION_BASE + "CANCEL";
	private static final String ACTION_SAVE 	= Audio450632_PlaylistManager.ACTION_BASE + "SAVE";
	private static final String ACTION_EXPAND 	= Audio450632_PlaylistManager.ACTION_BASE + "EXPAND";
	private static final String ACTION_LOAD 	= Audio450632_PlaylistManager.ACTION_BASE + "LOAD";

	private static final String ACTION_BC_BASE = Audio450632_PlaylistManager.ACTION_PREFIX + "broadcast.";
	private static final String ACTION_BC_ERROR = Audio450632_PlaylistManager.ACTION_BC_BASE + "ERROR";
	private static final String ACTION_BC_PLAYLIST_SAVED = Audio450632_PlaylistManager.ACTION_BC_BASE + "PLAYLIST_SAVED";
	private static final String ACTION_BC_PLAYLIST_LOADED = Audio450632_PlaylistManager.ACTION_BC_BASE + "PLAYLIST_LOADED";
	private static final String ACTION_BC_PLAYLIST_NOT_LOADED = Audio450632_PlaylistManager.ACTION_BC_BASE + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BC_PLAYLIST_EXPANDED = Audio450632_PlaylistManager.ACTION_BC_BASE + "PLAYLIST_EXPANDED";

	/**
	 * Extra keys have their own prefix, separate from the action prefix, so senders and receivers
	 * must use these constants to match.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app877001.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = Audio450632_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = Audio450632_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio450632_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = Audio450632_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio450632_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = Audio450632_PlaylistManager.EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = Audio450632_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = Audio450632_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = Audio450632_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	
	private static final String PREFS_NAME = "com.mivorio.dev710560.app877001.Audio450632.PlaylistManager";
	private static final String SP_STATUS = "STATUS";

	
	/**
	 * Shared by every request and static, so it outlives one service instance: expand uses it as
	 * the base, save writes it, and successful loads and expands replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Most recent loader from either a load or a save; onStartCommand and onDestroy reach into it
	 * from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;


	public static String getActionPrefix()
	{
		return Audio450632_PlaylistManager.ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio450632_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist pcurrentPlaylist)
	{
		Audio450632_PlaylistManager.currentPlaylist = pcurrentPlaylist;
	}

	/**
	 * Keeps the field and the stored copy in step; go through here rather than assigning status
	 * directly, or readStatus will not see the change.
	 */
	private void setStatus(final PlaylistStatus pstatus)
	{
		status = pstatus;
		putStatus(Audio450632_PlaylistManager.SP_STATUS, pstatus);
	}

	private void putStatus(final String pkey, final PlaylistStatus pstatus)
	{
		final SharedPreferences prefs = getSharedPreferences(Audio450632_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null))
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ((editor != null))
			{
				editor.putString(pkey, pstatus.name());
				// commit writes synchronously, so once it returns, a readStatus from another
				// component sees the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper pcw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = pcw.getSharedPreferences(Audio450632_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(Audio450632_PlaylistManager.SP_STATUS)))
		{
			// The status is stored as its enum name, and a stored string that matches no constant
			// makes valueOf throw IllegalArgumentException; with no key stored the result stays
			// UNKNOWN.
			result = PlaylistStatus.valueOf(prefs.getString(Audio450632_PlaylistManager.SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isLoading(final ContextWrapper pcw)
	{
		boolean result = false;

		final PlaylistStatus status = Audio450632_PlaylistManager.readStatus(pcw);
		// EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
		// with a save.
		result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

		return result;
	}

	static boolean isExpanding(final ContextWrapper pcw)
	{
		boolean result = false;

		final PlaylistStatus status = Audio450632_PlaylistManager.readStatus(pcw);
		result = status == PlaylistStatus.EXPANDING;

		return result;
	}

	static boolean isSaving(final ContextWrapper pcw)
	{
		boolean result = false;

		final PlaylistStatus status = Audio450632_PlaylistManager.readStatus(pcw);
		result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

		return result;
	}

	static Intent createLoadIntent(final Context pctxt, final String pfilename)
	{
		final Intent intent = new Intent(Audio450632_PlaylistManager.ACTION_LOAD, null, pctxt, Audio450632_PlaylistManager.class);
		intent.putExtra(Audio450632_PlaylistManager.EXTRA_FILENAME, pfilename);
		// A max age of 0 turns off the age check in loadPlaylist, so the playlist is accepted
		// however old its timestamp is.
		intent.putExtra(Audio450632_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader used for saving is left alone, so teardown does not mark the save cancelled; a
		// load that is still pending or running is flagged cancelled.
		if (!(status == PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	private Playlist loadPlaylist(final String pfilename, final long pmaxAgeMillisecs)
	{
		Playlist result = null;

		// Kept in the field rather than a local so a CANCEL handled in onStartCommand can flag
		// this loader while load runs.
		loader = new Playlist.PlaylistLoader();
		if ((loader != null))
		{
			try
			{
				// The time is taken before reading, so the time spent in load does not count
				// toward the age.
				final long nowMillisecs = System.currentTimeMillis();
				loader.load(this, pfilename);

				// If the loader ends cancelled or failed without throwing, no status is set here,
				// so status stays LOADING and null is returned.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long reportedAgeMillisecs = nowMillisecs - loader.timestamp;
					// Example: with a max age of 60000 and a timestamp 10000 ms old, the age is
					// 10000 and in range, so the result is FRESH; a 90000 ms old timestamp, or one
					// in the future giving a negative age, is STALE and the result stays null.
					if ((pmaxAgeMillisecs <= 0) || ((reportedAgeMillisecs >= 0) && (reportedAgeMillisecs <= pmaxAgeMillisecs)))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// A missing file gets its own status, so the not-loaded broadcast carries
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Writes the given playlist to pfilename through a new loader and ends with exactly one
	 * broadcast, saved or error; null or empty input fails before the loader is touched.
	 */
	private void savePlaylist(final Playlist pplaylist, final String pfilename)
	{
		if ((pplaylist == null) || (pfilename == null) || "".equals(pfilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pfilename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy now sees this saving loader, and the SAVING
			// status keeps it from being cancelled there.
			loader = new Playlist.PlaylistLoader(pplaylist);
			if ((loader != null))
			{
				do
				{
					try
					{
						loader.save(this, pfilename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(pfilename);
					}
					catch (final IOException e)
					{
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(pfilename, null);
					}
				}
				while (false);
			}
		}
	}

	/**
	 * Handles one queued request on the worker thread, chosen by action; a null intent or an
	 * unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(final Intent pintent)
	{
		if ((pintent != null))
		{
			final String action = pintent.getAction();

			if (Audio450632_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = pintent.getStringExtra(Audio450632_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, the age limit defaults to 86400000 ms, which is 24 hours;
				// createLoadIntent always passes 0 instead.
				final long maxAgeMillisecs = pintent.getLongExtra(Audio450632_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns, so a cancel that arrived
					// during the load is reported as CANCELLED_LOADING even if a playlist came
					// back.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ((loadedPlaylist != null))
					{
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					}
					else
					{
						// When there is neither a playlist nor a cancel, the current status, such
						// as NOT_FOUND or STALE, travels in the broadcast so receivers can see the
						// reason.
						final Intent notloadedbroadcast = new Intent();
						notloadedbroadcast.setAction(Audio450632_PlaylistManager.ACTION_BC_PLAYLIST_NOT_LOADED);
						notloadedbroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						notloadedbroadcast.putExtra(Audio450632_PlaylistManager.EXTRA_STATUS, status.name());
						notloadedbroadcast.putExtra(Audio450632_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notloadedbroadcast);
					}
				}
			}
			else if (Audio450632_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist resultPlaylist = null;
				final Playlist basePlaylist = Audio450632_PlaylistManager.getCurrentPlaylist();
				String basePlaylistId = null;
				if ((basePlaylist != null))
				{
					basePlaylistId = basePlaylist.id;
					// The do-while(false) is a block that break can leave early, so once a
					// cancellation is reported the later status checks are skipped.
					do
					{
						// A missing resource-id extra yields 0, which getStringArray cannot
						// resolve, so it would throw Resources.NotFoundException.
						final int filesResId = pintent.getIntExtra(Audio450632_PlaylistManager.EXTRA_FILES_RES_ID, 0);
						final int titlesResId = pintent.getIntExtra(Audio450632_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = pintent.getIntExtra(Audio450632_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = pintent.getIntExtra(Audio450632_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = pintent.getStringExtra(Audio450632_PlaylistManager.EXTRA_FILENAME);
						// Saving needs the flag set and a filename that is not empty; a null
						// filename still passes this test and savePlaylist then rejects it with
						// ERROR_SAVING.
						final boolean saveAfterExpanding = (!"".equals(filename)) && pintent.getBooleanExtra(Audio450632_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, basePlaylist.id);

							break;
						}
						else if ((basePlaylist != null))
						{
							final Resources res = getResources();
							if ((res != null))
							{
								// Kept in the field so a CANCEL on the main thread can call cancel
								// on it while tracks are being added.
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

								if ((expander != null))
								{
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);

									// The builder takes the base playlist's key and modes, and
									// addTracks then adds the tracks from the resource arrays.
									expander.key = basePlaylist.key;
									expander.repeatMode = basePlaylist.repeatMode;
									expander.shuffleMode = basePlaylist.shuffleMode;
									expander.loadMode = basePlaylist.loadMode;

									resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}

						// Checked after build, so a cancel during addTracks or build discards the
						// result even when one was produced.
						if ((expander != null) && expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, basePlaylistId);

							break;
						}

						if ((resultPlaylist != null))
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(basePlaylist);
							broadcastPlaylistExpanded(resultPlaylist);
							// The optional save writes resultPlaylist, which is by now also
							// currentPlaylist, and moves status on to SAVING and then SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(resultPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
					while (false);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio450632_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is current when this request runs, not when it was sent, because
				// loads or expands queued earlier may replace it.
				final Playlist playlist = Audio450632_PlaylistManager.getCurrentPlaylist();
				final String filename = pintent.getStringExtra(Audio450632_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (Audio450632_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Used for every failure and cancel; set the status first, because its name is copied into the
	 * broadcast.
	 */
	private void broadcastError(final String pfilename, final String pplaylistId)
	{
		final Intent errorbroadcast = new Intent();
		errorbroadcast.setAction(Audio450632_PlaylistManager.ACTION_BC_ERROR);
		errorbroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorbroadcast.putExtra(Audio450632_PlaylistManager.EXTRA_STATUS, status.name());
		if ((pfilename != null))
		{
			errorbroadcast.putExtra(Audio450632_PlaylistManager.EXTRA_FILENAME, pfilename);
		}
		if ((pplaylistId != null))
		{
			errorbroadcast.putExtra(Audio450632_PlaylistManager.EXTRA_PLAYLIST_ID, pplaylistId);
		}
		broadcastManager.sendBroadcast(errorbroadcast);
	}

	private void broadcastPlaylistExpanded(final Playlist presultPlaylist)
	{
		if ((presultPlaylist != null))
		{
			final Intent expandedbroadcast = new Intent();
			expandedbroadcast.setAction(Audio450632_PlaylistManager.ACTION_BC_PLAYLIST_EXPANDED);
			expandedbroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before sending, so a receiver that calls
			// getCurrentPlaylist gets the new playlist.
			Audio450632_PlaylistManager.currentPlaylist = presultPlaylist;
			expandedbroadcast.putExtra(Audio450632_PlaylistManager.EXTRA_PLAYLIST_ID, presultPlaylist.id);
			broadcastManager.sendBroadcast(expandedbroadcast);
		}
	}

	private void broadcastPlaylistLoaded(final Playlist ploadedPlaylist, final String pfilename)
	{
		if ((ploadedPlaylist != null))
		{
			final Intent loadedbroadcast = new Intent();
			loadedbroadcast.setAction(Audio450632_PlaylistManager.ACTION_BC_PLAYLIST_LOADED);
			loadedbroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Same order as for expand: the loaded playlist becomes current before receivers are
			// told.
			Audio450632_PlaylistManager.currentPlaylist = ploadedPlaylist;
			loadedbroadcast.putExtra(Audio450632_PlaylistManager.EXTRA_FILENAME, pfilename);
			loadedbroadcast.putExtra(Audio450632_PlaylistManager.EXTRA_PLAYLIST_ID, ploadedPlaylist.id);
			broadcastManager.sendBroadcast(loadedbroadcast);
		}
	}

	private void broadcastSaved(final String pfilename)
	{
		final Intent errorbroadcast = new Intent();
		errorbroadcast.setAction(Audio450632_PlaylistManager.ACTION_BC_PLAYLIST_SAVED);
		errorbroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorbroadcast.putExtra(Audio450632_PlaylistManager.EXTRA_FILENAME, pfilename);
		broadcastManager.sendBroadcast(errorbroadcast);
	}

	@Override
	public int onStartCommand(final Intent pintent, final int pflags, final int pstartId)
	{
		// Runs on the main thread as each intent arrives, ahead of the worker queue, so a CANCEL
		// takes effect while an earlier request is still inside onHandleIntent.
		if ((pintent != null) && Audio450632_PlaylistManager.ACTION_CANCEL.equals(pintent.getAction()))
		{
			cancelled = true;
			if ((loader != null))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if ((expander != null))
			{
				expander.cancel();
			}

			stopSelf();
		}
		// The CANCEL intent is still passed on and queued here, and onHandleIntent then treats it
		// as a no-op.
		return super.onStartCommand(pintent, pflags, pstartId);
	}

	public Audio450632_PlaylistManager()
	{
		// The IntentService gives this name to the worker thread it creates.
		super("Audio450632_PlaylistManager");
	}
}
