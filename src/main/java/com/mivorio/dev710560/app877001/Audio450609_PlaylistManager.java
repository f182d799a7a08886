/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread and
 * reports each outcome through local broadcasts. The last loaded or expanded playlist sits in a
 * static field that callers reach through getCurrentPlaylist and setCurrentPlaylist. Each step
 * records a PlaylistStatus in a volatile field and in a private SharedPreferences file, which
 * getStatus and the isLoading-style helpers read back without binding. A cancel intent is acted on
 * in onStartCommand before it is queued: it flags cancellation and stops the active loader or
 * expander, and queued work checks that flag afterwards. Expansion works on the current playlist,
 * so a load must supply one first, and a save can follow an expand when a filename and the save
 * flag are given.
 */
package com.mivorio.dev710560.app877001;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio450609_PlaylistManager extends IntentService
{
  /**
   * Extra key for the playlist filename, used on incoming service intents and on outgoing
   * broadcasts.
   */
  static public final String KEY_FILENAME = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME";
  static private final String KEY_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String KEY_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static public final String KEY_PLAYLIST_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID";
  private final static String KEY_FILES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID";
  private final static String KEY_TITLES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID";
  private final static String KEY_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private final static String KEY_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * SharedPreferences file where setStatus stores the status under PREF_STATUS, readable by
   * getStatus from any ContextWrapper.
   */
  static private final String PREFS_FILE = "com.mivorio.dev710560.app877001.Audio450609.PlaylistManager";
  private final static String PREF_STATUS = "STATUS";
  /**
   * Static initialisers run in textual order, so every action and broadcast name that concatenates
   * ACTION_PREFIX must stay below this line.
   */
  private final static String ACTION_PREFIX = getActionPrefix();
  private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  static private final String KEY_STATUS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS";
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * onDestroy reads this on the main thread and the worker thread writes it, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * loader and expander are volatile because the main-thread cancel path and onDestroy read them
   * while the worker thread replaces them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent, and nothing shown resets it, so it stays true for the rest of this
   * service instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Because it is static it outlives the service instance. It is replaced after a successful load
   * or expand and through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  static public String getActionPrefix()
  {
    return "com.mivorio.dev710560.app877001.Audio450609.PlaylistManager.";
  }
  public Audio450609_PlaylistManager()
  {
    super("Audio450609_PlaylistManager");
  }
  /**
   * Builds an explicit ACTION_LOAD intent with max age 0, which loadPlaylist treats as accepting a
   * saved file of any age; an intent without that extra defaults to one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio450609_PlaylistManager.class);
    serviceIntent.putExtra(KEY_FILENAME, filename);
    serviceIntent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
    return serviceIntent;
  }
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        // stopSelf() with no start id asks the service to stop regardless of queued intents, and
        // onDestroy then cancels whatever is still pending or running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(KEY_FILENAME);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day. It applies only when the extra is
        // absent.
        long maxAgeInMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        // A missing or empty name fails with ERROR_LOADING, and broadcastError leaves out a null
        // filename.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
          // Cancellation is checked only after loadPlaylist returns, so a cancelled run reports
          // CANCELLED_LOADING even if a playlist came back. An expander left from an earlier
          // expand also counts.
          if ((cancelled) || (loader != null && loader.isCancelled()) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is set before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(KEY_FILENAME, filename);
                broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              // The broadcast carries whatever status loadPlaylist left, for example STALE or
              // NOT_FOUND, so receivers can tell the reasons apart.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(KEY_STATUS, status.name());
              broadcastIntent.putExtra(KEY_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // With no current playlist this ends in ERROR_EXPANDING with neither filename nor id in
        // the broadcast.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // Each array id defaults to 0 when its extra is absent, and 0 is not a valid resource id
          // for getStringArray.
          int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(KEY_FILENAME);
          // A null filename passes this test, but savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean saveAfterExpand = (!"".equals(filename)) && (intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false));
          Playlist expandedPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources res = this.getResources();
            if (res != null)
            {
              // A new expander replaces any earlier one, so the cancel path and onDestroy act on
              // this run. It copies key and the repeat, shuffle and load modes from the source,
              // then takes the four parallel arrays and builds a new Playlist.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null)
              {
                String files[] = res.getStringArray(filesResId);
                String titles[] = res.getStringArray(titlesResId);
                String descriptions[] = res.getStringArray(descriptionsResId);
                String trackTypeCodes[] = res.getStringArray(trackTypesResId);
                expander.key = playlist.key;
                expander.repeatMode = playlist.repeatMode;
                expander.shuffleMode = playlist.shuffleMode;
                expander.loadMode = playlist.loadMode;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeCodes).build();
              }
            }
          }
          // The cancel check comes first, so a cancel during addTracks wins over a built result.
          if (((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist from before expansion, and currentPlaylist
            // switches to expandedPlaylist just below.
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs on this worker thread after the EXPANDED broadcast, so receivers see
            // EXPANDED before SAVING or SAVED.
            if (saveAfterExpand)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whichever playlist is current when this intent is handled. A null playlist or a
        // blank filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(KEY_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }
  /**
   * Wraps the playlist in a PlaylistLoader stored in the shared loader field and writes it under
   * filename. Any failed precondition or IOException ends in ERROR_SAVING plus an error broadcast,
   * and success ends in SAVED plus BROADCAST_PLAYLIST_SAVED. While status is SAVING, onDestroy
   * leaves this loader alone.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean saveOk = false;
    if (playlist != null && filename != null && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        saveOk = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    if (saveOk)
    {
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  /**
   * Returns null for cancelled or failed loads (status left unchanged), stale files (STALE),
   * missing files (NOT_FOUND) and other IOExceptions (ERROR_LOADING). AudioService is notified
   * only on the FRESH path.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
    {
      return null;
    }
    try
    {
      // The time is captured before loading, so the time the load takes does not count toward the
      // file's age.
      long thisTimeMillis = System.currentTimeMillis();
      loader.load(this, filename);
      if ((loader.isCancelled()) || (loader.isFailed()))
      {
        playlist = null;
      }
      else
      {
        // Example: with a max age of 86,400,000 and a file saved 3,600,000 ms ago, the gap
        // 3,600,000 is in range, giving FRESH. A timestamp later than now gives a negative gap and
        // counts as STALE.
        long millisGap = thisTimeMillis - loader.timestamp;
        // a non-positive max age accepts a saved playlist of any age
        if ((maxAgeInMillisecs <= 0) || ((millisGap >= 0) && (millisGap <= maxAgeInMillisecs)))
        {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        }
      }
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so its handler must come first for
      // NOT_FOUND to be reported.
      playlist = null;
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      playlist = null;
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  /**
   * Returns UNKNOWN when the key was never written. A stored string that names no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs;
    prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(PREF_STATUS))
      {
        result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }
  /**
   * commit() writes synchronously, so by the time any following broadcast is sent, getStatus
   * already returns the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    writeStatusPref(PREF_STATUS, status);
  }
  private void writeStatusPref(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString(key, status.name());
        ed.commit();
      }
    }
  }
  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent;
    broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(KEY_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent;
    broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(KEY_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(KEY_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.EXPANDING);
  }
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  @Override
  public void onDestroy()
  {
    // A loader used for saving is left alone so an ongoing save is not stopped. Otherwise a
    // pending or running loader or expander is cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if (loader.isPending() || loader.isRunning())
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null)
    {
      if (expander.isPending() || expander.isRunning())
      {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
}
