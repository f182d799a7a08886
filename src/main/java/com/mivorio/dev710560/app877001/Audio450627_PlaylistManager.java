/*
 * Runs playlist work requested by intent actions: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving a playlist, one intent at a time on
 * the IntentService worker thread. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can report
 * progress without a service instance. Results go out as local broadcasts. Expand and save act on
 * the static current playlist, so a successful load or setCurrentPlaylist has to come first. A
 * cancel intent is caught on the main thread in onStartCommand, which sets flags the worker checks
 * after loading and expanding.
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

public class Audio450627_PlaylistManager extends IntentService {
   private static final String PREFS_NAME = "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager";
   private static final String PREFIX = "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.";
   private static final String PREF_KEY_STATUS = "STATUS";

   private static final String ACTION_LOAD = "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.action.CANCEL";

   private static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_ACTION_NOT_LOADED = "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_ACTION_EXPANDED = "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.ERROR";

   private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Static, so it outlives each service instance and is shared with callers through
    * getCurrentPlaylist and setCurrentPlaylist; onHandleIntent replaces it only after a load or
    * expand succeeds without cancellation.
    */
   private static Playlist currentPlaylist = null;
   private LocalBroadcastManager broadcaster;
   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent runs on the worker thread, and both sides read and write them.
    */
   private volatile PlaylistLoader loader ;
   private volatile PlaylistExpander expander ;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, so a file with any timestamp is
    * accepted; an intent without this extra would get the 24-hour default in onHandleIntent
    * instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio450627_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or when
    * the loader ends cancelled or failed; in that last case the status keeps whatever the caller
    * set. Only success sets FRESH and notifies AudioService.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      loader = new PlaylistLoader();
      if (loader == null) {
         return null;
      }

      try {
         // Taken before the load starts, so the age is measured from the start of loading rather
         // than its end.
         long now = System.currentTimeMillis();

         loader.load(this, filename);

         if (!loader.isCancelled() && !loader.isFailed()) {
            long age = now - loader.timestamp;
            // a positive max age rejects playlists that are too old or dated in the future
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            playlist = loader.getPlaylist(this);

            // set playlist status
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         }
      } catch (FileNotFoundException e) {
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
   }

   /**
    * Reads the same preferences file that writeStatusPref commits to, and gives UNKNOWN when no
    * status has ever been written.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

      SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (sp != null && sp.contains(PREF_KEY_STATUS)) {
         String s = sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
         playlistStatus = PlaylistStatus.valueOf(s);
      }

      return playlistStatus;
   }

   public static String getPrefix() {
      return PREFIX;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      Audio450627_PlaylistManager.currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
    * broadcast before any loader is made. Otherwise the status moves from SAVING to SAVED and a
    * SAVED broadcast follows, or to ERROR_SAVING when the write throws.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null
        || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
         return;
      }
      try {
         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastSaved(filename);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Keeps the field and the stored preference in step; broadcastError reads the field, so callers
    * set the status before broadcasting an error.
    */
   private void setStatus(PlaylistStatus playlistStatus) {
      status = playlistStatus;
      writeStatusPref(PREF_KEY_STATUS, playlistStatus);
   }

   private void broadcastSaved(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcastIntent);
   }

   private void writeStatusPref(String name, PlaylistStatus obj) {
      SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor;
      if (sp != null && (editor = sp.edit()) != null) {
         String s = obj.name();
         editor.putString(name, s);
         // commit writes synchronously, so once setStatus returns, readStatus in another component
         // already sees the new status.
         editor.commit();
      }
   }

   /**
    * The status extra always carries the current field's name; the filename and playlist id extras
    * are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(broadcastIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      // EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
      // for the whole time an expand runs.
      return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
   }

   public Audio450627_PlaylistManager() {
      super("Audio450627_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast method uses this field, so none of them may run before onCreate.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // stop unfinished work, but let a running save complete
      if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isRunning() || loader.isPending())) {
         loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread as soon as an intent arrives, while onHandleIntent is still
      // busy with earlier work, which lets a cancel reach a load or expand already in progress.
      // The cancel intent is still passed on to super, so it is queued too, and onHandleIntent
      // takes no action on it.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without the max-age extra defaults to 86400000 ms (24 hours).
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel flags overrides the result, even when a playlist did come
            // back, and the current playlist is then left unchanged.
            if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            } else if (playlist != null) {
               if (playlist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcaster.sendBroadcast(broadcastIntent);
               }
            } else {
               // The status extra tells listeners why: STALE, NOT_FOUND, ERROR_LOADING, or still
               // LOADING when the loader reported failure without throwing.
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_STATUS, status.name());
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcaster.sendBroadcast(broadcastIntent);
            }

         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            final String playlistId = playlist.id;
            // A missing extra reads as 0, which getStringArray does not accept, so callers must
            // supply all four string-array resource IDs.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns the save off; a null filename with the flag set still
            // reaches savePlaylist, which then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(saveToFilename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            } else if (playlist != null) {
               Resources resources = getResources();
               if (resources != null) {
                  expander = new PlaylistExpander(playlist.id, playlist.title);
                  if (expander != null) {
                     String[] fileNames = resources.getStringArray(filesResId);
                     String[] audioTitles = resources.getStringArray(titlesResId);
                     String[] audioDescriptions =
                       resources.getStringArray(descriptionsResId);
                     String[] trackTypeIcons =
                       resources.getStringArray(trackTypesResId);
                     // The expanded playlist takes its key and its repeat, shuffle and load modes
                     // from the current playlist, so these carry over unchanged.
                     expander.key = playlist.key;
                     expander.repeatMode = playlist.repeatMode;
                     expander.shuffleMode = playlist.shuffleMode;
                     expander.loadMode = playlist.loadMode;

                     expandedPlaylist = expander.addTracks(fileNames, audioTitles, audioDescriptions, trackTypeIcons).build();
                  }
               }
            }

            // The cancel check runs after build, so a cancelled expand never replaces the current
            // playlist or sends the expanded broadcast.
            if ((expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }

            if (expandedPlaylist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(playlist);

               if (expandedPlaylist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  // keep the expanded playlist as the current one
                  currentPlaylist = expandedPlaylist;

                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcaster.sendBroadcast(broadcastIntent);

               }

               // now save
               if (saveAfterExpanding) {
                  savePlaylist(expandedPlaylist, saveToFilename);
               }

            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }

         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // The save uses whatever the current playlist is now; if it is null, savePlaylist
            // reports ERROR_SAVING.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }


}
