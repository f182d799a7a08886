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
 * Service to load and manipulate playlists
 * This service runs on background thread so will not block the UI thread
 */
public class Audio450634_PlaylistManager extends IntentService
{

  private static final String LOAD_ACTION = getPrefix() + "action.LOAD";
  private static final String SAVE_ACTION = getPrefix() + "action.SAVE";
  private static final String EXPAND_ACTION = getPrefix() + "action.EXPAND";
  private static final String CANCEL_ACTION = getPrefix() + "action.CANCEL";

  private static final String PLAYLIST_SAVED_BROADCAST =
    getPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_LOADED_BROADCAST =
    getPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED_BROADCAST =
    getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED_BROADCAST =
    getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ERROR_BROADCAST =
    getPrefix() + "broadcast.ERROR";

  private static final String EXTRA_PREFIX =
    "com.mivorio.dev710560.app877001.PlaylistManager.extra.";
  private static final String FILENAME_EXTRA =
    EXTRA_PREFIX + "FILENAME";
  private static final String MAX_AGE_MILLISECS_EXTRA =
    EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String PLAYLIST_ID_EXTRA =
    EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String FILES_RES_ID =
    EXTRA_PREFIX + "FILES_RES_ID";
  private static final String TITLES_RES_ID =
    EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING_EXTRA =
    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String STATUS_EXTRA =
    EXTRA_PREFIX + "STATUS";

  private static final String PREFS_NAME =
    "com.mivorio.dev710560.app877001.Audio450634.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  /**
   * 86400 * 1000 is int arithmetic, giving 86,400,000, which fits in an int before widening to
   * long.
   */
  private static final long MILLISECS_PER_DAY = 86400 * 1000;

  private LocalBroadcastManager broadcastManager;
  /**
   * This is static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist. It
   * outlives any one service instance for as long as the process lives.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy read or write them on the main
   * thread while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;


  /**
   * Get the prefix for the actions, broadcasts and preferences
   * @return Returns the prefix string
   */
  public static String getPrefix()
  {
    return "com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.";
  }

  public Audio450634_PlaylistManager()
  {
    super("Audio450634_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Get the Local broadcast manager. Broadcasts sent from here only received here.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Stop any current processing, but never while saving
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isRunning() || loader.isPending()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();
      if (LOAD_ACTION.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        // If the intent has no max-age extra, the limit defaults to one day. createLoadIntent
        // always passes 0L, so its loads skip the age check.
        final String filename = intent.getStringExtra(FILENAME_EXTRA);

        // A max age of zero means we have no max age
        final long maxAgeMillisecs =
          intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MILLISECS_PER_DAY);

        // If the filename passed is null then we have an error
        if ((filename != null) && !("".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Cancelled by a cancel intent or by the loader or expander
          if (cancelled || ((loader != null) && loader.isCancelled()) ||
              ((this.expander != null) && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
            broadcastPlaylistLoaded(filename, playlist);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (EXPAND_ACTION.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Get the current playlist from active playlist
        final Playlist currentPlaylist = Audio450634_PlaylistManager.currentPlaylist;

        if (currentPlaylist != null) {
          // Cache the playlist id for the duration of the method
          final String currentPlaylistId = currentPlaylist.id;

          Playlist updatedPlaylist = null;
          final Resources resources = this.getResources();
          // Callers must supply all four resource ids. A missing id defaults to 0, and
          // getStringArray throws Resources.NotFoundException for it.
          final int filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
          final int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
          final int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(FILENAME_EXTRA);

          // If the filename is empty then we don't save the updated playlist
          final boolean saveAfterExpanding = (!"".equals(filename)
              && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
          // cancelled is set by onStartCommand on the main thread, possibly before this queued
          // intent is handled.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;
          }

          else if (currentPlaylist != null && resources != null) {
            // Create & configure the PlaylistExpander
            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
              currentPlaylist.title);
            if (expander != null) {
              // Get the toExpand
              final String[] toExpand =
                resources.getStringArray(filesResourceId);

              // Get the titles
              final String[] titles =
                resources.getStringArray(titlesResourceId);

              // Get the descriptions
              final String[] descriptions =
                resources.getStringArray(descriptionsResourceId);

              // Get the track types
              final String[] trackTypes =
                resources.getStringArray(trackTypesResourceId);

              // Set attributes from current playlist
              expander.key = currentPlaylist.key;
              expander.repeatMode = currentPlaylist.repeatMode;
              expander.shuffleMode = currentPlaylist.shuffleMode;
              expander.loadMode = currentPlaylist.loadMode;

              updatedPlaylist =
                expander.addTracks(toExpand, titles,
                  descriptions, trackTypes).build();
            }
          }

          // A cancel that arrives during expand takes precedence over any result it returned.
          if ((this.expander != null && this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
          else if (updatedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // This gets the pre-expansion playlist. It runs before broadcastPlaylistExpanded
            // replaces the static currentPlaylist.
            AudioService.onPlaylistExpanded(currentPlaylist);

            // Broadcast the update as UI needs this
            broadcastPlaylistExpanded(currentPlaylist, updatedPlaylist);

            // Save the expanded playlist if requested
            if (saveAfterExpanding)
              savePlaylist(updatedPlaylist, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (SAVE_ACTION.equals(action)) {
        // SAVE writes the static current playlist. The intent supplies only the filename.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        savePlaylist(playlist, filename);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      final String action = intent.getAction();
      // CANCEL is handled here because onStartCommand runs at once on the main thread.
      // onHandleIntent only sees intents after earlier ones finish.
      if (CANCEL_ACTION.equals(action)) {
        // Stop any current processing
        cancelled = true;

        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null)
          expander.cancel();

        // stopSelf leads to onDestroy. A later start creates a new instance whose cancelled flag
        // is false again.
        stopSelf();
      }
    }

    // The cancel intent is still queued. onHandleIntent ignores it because no action branch
    // matches.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Specify that a playlist should be loaded from a file
   * @param context The context for the current activity
   * @param playlistFile The full filename for the external file to load playlist from
   */
  static Intent createLoadIntent(Context context, String playlistFile)
  {
    Intent intent = new Intent(LOAD_ACTION, null, context,
      Audio450634_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, playlistFile);
    // Zero disables the age check in loadPlaylist.
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }

  /**
   * Loads a media playlist from a playlist file
   * @param playlistFile The full filename for the external file to load playlist from
   * @param maxAgeMillisecs The maximum age in milliseconds of the file.
   *  If the file is older than this value then we do not use it. If the value is zero
   *  or less then age checking is skipped.
   */
  private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so age is measured from the start of the request. For
        // example, now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms, which a
        // one-day limit of 86,400,000 accepts.
        final long timeNowMillisecs = System.currentTimeMillis();
        loader.load(Audio450634_PlaylistManager.this, playlistFile);

        // On cancel or failure no status is set here and null is returned. The caller decides what
        // to report.
        if (!loader.isCancelled() && !loader.isFailed()) { //Complete
          final long ageOfPlaylistFileMillisecs =
            timeNowMillisecs - loader.timestamp;

          // If the max age is specified (>0) then if time is < 0 or > max then we don't load file
          if ((maxAgeMillisecs <= 0)
              || ((ageOfPlaylistFileMillisecs >= 0) &&
              (ageOfPlaylistFileMillisecs <= maxAgeMillisecs))) {
            playlist = loader.getPlaylist(Audio450634_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told only for fresh loads. Stale, missing or failed loads do not
            // reach it.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
      } catch (FileNotFoundException e1) {
        // FileNotFoundException must be caught before IOException, its superclass, to get the
        // NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist currentPlaylist, String filename)
  {
    if ((currentPlaylist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(currentPlaylist);
      if (loader != null) {
        try {
          loader.save(Audio450634_PlaylistManager.this, filename);

          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);

          return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
      else
        return;
    }

    // This is reached for a null playlist, a null or empty filename, or an IOException during
    // save.
    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }

  private void storeStatus(String key, PlaylistStatus status)
  {
    // Store in shared preferences
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus from another component sees the new value
        // once setStatus returns.
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;

    // Remember the status (until another status update)
    storeStatus(STATUS_KEY, newStatus);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent =  new Intent();
    intent.setAction(PLAYLIST_SAVED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME_EXTRA, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist)
  {
    if (newPlaylist != null) {
      Intent intent =  new Intent();
      intent.setAction(PLAYLIST_LOADED_BROADCAST);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // The static playlist is replaced before the broadcast, so receivers calling
      // getCurrentPlaylist get the new one. A null result leaves the old playlist in place.
      currentPlaylist = newPlaylist;

      intent.putExtra(FILENAME_EXTRA, filename);
      intent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
      broadcastManager.sendBroadcast(intent);
    }
    else {
      Intent intent =  new Intent();
      intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status sent here is whatever loadPlaylist last set, such as STALE or NOT_FOUND.
      String statusName = status.name();
      intent.putExtra(STATUS_EXTRA, statusName);
      intent.putExtra(FILENAME_EXTRA, filename);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistExpanded(Playlist originalPlaylist,
                                         Playlist expandedPlaylist)
  {
    Intent intent =  new Intent();
    intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // This is replaced before sending so that receivers reading getCurrentPlaylist see the
    // expanded playlist.
    currentPlaylist = expandedPlaylist;

    // Send the new playlist ID to the receiver
    if (expandedPlaylist != null)
      intent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent =  new Intent();
    intent.setAction(PLAYLIST_ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Send the status
    intent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null)
      intent.putExtra(FILENAME_EXTRA, filename);

    // Send a playlist id if we have one
    if (playlistId != null)
      intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Method to get the status without waiting for event.
   * We read this from shared preferences.
   * @param context The calling context
   * @return Returns the latest status & PlaylistStatus.UNKNOWN if we can't get status
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    // Before any status has been stored, this returns UNKNOWN.
    if ((prefs != null) && prefs.contains(STATUS_KEY))
      status = PlaylistStatus.valueOf(
        prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  /**
   * Method to tell whether we're currently expanding
   * @param context The calling context
   * @return Returns true if the user has initiated an expansion
   */
  static boolean isExpanding(ContextWrapper context)
  {
    // This reads the last stored status, which stays until another setStatus. It is not a check of
    // a live worker thread.
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Method to tell whether we're currently loading or expanding
   * @param context The calling context
   * @return Returns true if the user has either a load or an expansion & caller needs to
   *  use cancel intent to stop background operation
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);

    return ((status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Method to tell whether we're currently saving or expanding
   * @param context The calling context
   * @return Returns true if the user has either a save or an expansion & caller needs to
   *  use cancel intent to stop background operation
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);

    return ((status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Method to get the current playlist if we have one.
   * @return Provides access to the static current playlist
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Sets the current playlist
   * @param newPlaylist The new playlist to use
   */
  static void setCurrentPlaylist(Playlist newPlaylist)
  {
    currentPlaylist = newPlaylist;
  }


}
