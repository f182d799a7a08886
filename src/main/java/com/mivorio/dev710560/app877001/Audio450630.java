/*
 * Shows one audio playlist with transport, seek, shuffle and repeat controls, and a per-track
 * context menu for ringtones, sharing, downloads and track info. Playback goes to AudioService and
 * download state to AudioCacheService; both are bound in onStart and unbound in onStop. Local
 * broadcast receivers registered in onStart mirror the player's state and swap in playlists loaded
 * or expanded by Audio450630_PlaylistManager, whose static current playlist is the hand-off in
 * both directions. Shuffle and repeat modes persist in a named preferences file. CacheSyncTask
 * reconciles cache entries with files on disk once the cache service connects.
 */
package com.mivorio.dev710560.app877001;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is passed to PlaylistAdapter as both the row click listener and the context menu
 * listener. It is also the click listener for every control button wired in onCreate, so onClick
 * tells them apart by view id.
 */
public class Audio450630 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ContextMenuListener {

   /**
    * Registered through LocalBroadcastManager in onStart for five player actions and unregistered
    * in onStop. Every action, ERROR included, is dropped unless the service currently holds this
    * screen's playlist, so playback of another list never touches this screen.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive (Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }

         // STATE_CHANGED carries the enum name of the new state. Each case sets buttons, seek bar,
         // time and title for that state, and every state then redraws the rows so per-track
         // status follows the player.
         if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
            intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            // valueOf throws if the extra is missing or is not one of the PlaybackState constant
            // names.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
               // A new track is starting: its text is shown and the pause button appears early,
               // any paused blinking stops, and the bar and elapsed time go back to zero.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  resetTimeDisplay();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Stopped:
                  // onStop nulls seekBar, so a broadcast that arrives before updatePlayerUi runs
                  // again has to look the view up itself.
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  resetTimeDisplay();
                  // The title is blanked unless it already shows the no_track message, so that
                  // placeholder survives a stop.
                  if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  // updatePlayerUi re-reads duration and position and, while the service reports
                  // playing, starts the one-second progress polling.
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  resetTimeDisplay();
                  break;

               case Paused:
                  // Paused is the only state that starts the blinker; Preparing, Stopped and
                  // Playing all stop it through resetTimeDisplay.
                  updatePlayPauseButtons(false);
                  if (progressBlinker != null) {
                     progressBlinker.start();
                  }
                  break;

               default:
                  break;
            }

            // recyclerView is set in onCreate before any receiver is registered, so it is not
            // checked for null here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {

            // The same integer drives the bar's progress and the time label, so it must be in the
            // unit of the duration that updatePlayerUi sets as the bar's maximum.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
            // An empty text falls back to the no_track message. A non-empty text that arrives
            // while the service is stopped becomes blank, unless the title already shows no_track,
            // in which case the new text replaces it.
            if ((text == null) || (text.length() == 0)) {
               text = getString(R.string.no_track);
            } else {
               if (audioService != null) {
                  AudioService.PlaybackState state = audioService.getState();
                  if (state == AudioService.PlaybackState.Stopped) {
                     if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                     }
                  }
               }
            }
            setTrackTitle(text);
         } else if ("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)) {

         } else if ("com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
            // The service's error message replaces the track title; an ERROR without a message
            // changes nothing.
            String message = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive (Context context, Intent intent) {
      }

   }

   /**
    * Reacts to results of the LOAD, EXPAND and SAVE requests sent to Audio450630_PlaylistManager.
    * LOADED and EXPANDED both take the manager's static current playlist as the new list for this
    * screen.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive (Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided against the list shown before the swap: false when no player is bound or
            // when the service holds a different list, and true when the service holds no list or
            // one isSameAs the old one.
            boolean samePlaylist = true;
            if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                  !audioService.getPlaylist().isSameAs(Audio450630.this.playlist))) {
               samePlaylist = false;
            }

            // Read before the swap so the loaded list inherits the modes in effect now rather than
            // whatever was stored with it.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // A null list leaves the screen and the service exactly as they were.
            Playlist loadedPlaylist = Audio450630_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               Audio450630.this.playlist = loadedPlaylist;

               Audio450630.this.playlist.repeatMode = repeatMode;
               Audio450630.this.playlist.shuffleMode = shuffleMode;

               // Called after the field is replaced, so inside it the field and its argument are
               // the same list.
               syncPlaylistFromService(Audio450630.this.playlist);

               refreshPlaylistAdapter();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // Writes the freshly loaded list back through the manager, with the current modes
               // and the service's current index already applied.
               savePlaylist();

               // audioService is non-null whenever samePlaylist is true, because a missing service
               // sets the flag to false above.
               if (samePlaylist) {
                  audioService.setPlaylist(Audio450630.this.playlist);
                  audioService.startPosition = 0;
               }

               updatePlayerUi();

               // updatePlayerUi does not start the blinker itself, so a paused track of this list
               // needs it restarted here.
               if ((audioService != null) && isPlayingThisPlaylist()) {
                  AudioService.PlaybackState state = audioService.getState();
                  if (state == AudioService.PlaybackState.Paused) {
                     if (progressBlinker != null) {
                        progressBlinker.start();
                     }
                  }
               }
            }
         } else if ("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing could be loaded from the saved file, so the list is rebuilt from the
            // resource arrays by expansion, whose outcome arrives as PLAYLIST_EXPANDED or ERROR.
            expandPlaylist();
         } else if ("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as PLAYLIST_LOADED, except that no save is sent, since the expand request
            // asked the manager to save afterwards, and the player UI is not refreshed.
            boolean samePlaylist = true;
            if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                  !audioService.getPlaylist().isSameAs(Audio450630.this.playlist))) {
               samePlaylist = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio450630_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               Audio450630.this.playlist = loadedPlaylist;

               Audio450630.this.playlist.repeatMode = repeatMode;
               Audio450630.this.playlist.shuffleMode = shuffleMode;

               syncPlaylistFromService(Audio450630.this.playlist);

               refreshPlaylistAdapter();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (samePlaylist) {
                  audioService.setPlaylist(Audio450630.this.playlist);
                  audioService.startPosition = 0;
               }
            }

            // Reached on every EXPANDED broadcast, even when no list arrived, so the refresh
            // progress started by expandPlaylist ends.
            hideRefreshAction();
         } else if ("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         } else if ("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR_EXPANDING changes anything: it ends the refresh progress. valueOf throws
            // for a status name that is not a PlaylistStatus constant.
            String statusName = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;

                  default:
                     break;
               }
            }
         }
      }

   }

   /**
    * Makes one pass off the UI thread over the playlist's cache entries, matching each against the
    * file on disk and against what the player is doing, and returns whether any entry was changed.
    * onPostExecute then redraws the rows on the UI thread. cacheConnection starts one pass per
    * cache connection and onStop cancels it.
    */
   final class CacheSyncTask extends AsyncTask {

      /**
       * Must be set before execute(); the worker thread reads this activity's playlist, both
       * services and cacheFileExists through it.
       */
      Audio450630 activity;

      @Override
      protected final Object doInBackground (Object[] params) {
         int cacheEntries = 0;
         String uri = null;
         CacheItem item = null;
         boolean changed = false;
         CacheItem.CacheState status;
         // The references are taken once, so a playlist or service swap during the pass does not
         // change which objects this pass works on.
         Playlist playlist = activity.playlist;
         AudioService audioService = activity.audioService;

         if ((playlist != null) && (activity.audioCacheService != null)) {
            AudioItem currentItem = null;
            // Network state is sampled once per pass, so every entry is judged against the same
            // online state.
            boolean isOnline = NetworkState.isOnline();

            if (audioService != null) {
               // When the service holds another list, currentItem becomes AudioItem.empty(), and
               // the playing flag of every row then comes from matching against that item.
               boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
               if (playingThisPlaylist) {
                  currentItem = audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }

               cacheEntries = playlist.size();
               // The loop stops at the next item once the task is cancelled.
               for (int i = 0; (i < cacheEntries) && !isCancelled(); i++) {
                  AudioItem audioItem = playlist.getItem(i);
                  if (audioItem == null) {
                     continue;
                  }

                  uri = audioItem.uri;
                  boolean playing = audioItem.matches(currentItem);

                  // Items without a cache entry skip the file and queue checks, but can still
                  // receive a playing, streaming or paused status below when they are the current
                  // track.
                  if (activity.audioCacheService.hasEntry(uri)) {
                     item = activity.audioCacheService.getItem(uri);

                     // A cached entry stays marked downloaded only while its file exists.
                     // Otherwise it is marked not downloaded.
                     if (item.cached) {
                        if (!activity.cacheFileExists(uri)) {
                           activity.audioCacheService.setDownloaded(uri, false);
                           changed = true;
                        }
                     } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                        if (activity.cacheFileExists(uri)) {
                           activity.audioCacheService.setDownloaded(uri, true);
                        } else {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }

                     status = item.state;
                     // Queued downloads are restarted only while online and only for downloadable,
                     // non-live items. Otherwise, a PLAYING or STREAMING status on any row that is
                     // not the service's current track of this list is reset to STOPPED, so stale
                     // badges clear after playback moves on.
                     if (isOnline && (status == CacheItem.CacheState.QUEUED)) {
                        // restart queued downloads
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                           activity.audioCacheService.downloadFile(audioItem.uri);
                        }
                     } else if (((status == CacheItem.CacheState.PLAYING) ||
                                 (status == CacheItem.CacheState.STREAMING)) && (!playingThisPlaylist || !playing)) {
                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                     }
                  }
                  // The current track's status is written on every pass while the player plays or
                  // is paused, so changed is true and the rows are redrawn. A stopped player
                  // writes nothing here.
                  if (playingThisPlaylist && playing) {
                     if (audioService.isPlaying()) {
                        if (audioService.isStreaming()) {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        } else {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        changed = true;
                     } else if (audioService.isPaused()) {
                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            } else {
               // With no player bound only file state is reconciled. The continue statements skip
               // entries that are already consistent, so changed is set only when an entry was
               // corrected.
               cacheEntries = playlist.size();
               for (int i = 0; (i < cacheEntries) && !isCancelled(); i++) {
                  AudioItem audioItem = playlist.getItem(i);
                  if (audioItem == null) {
                     continue;
                  }

                  uri = audioItem.uri;

                  if (activity.audioCacheService.hasEntry(uri)) {
                     item = activity.audioCacheService.getItem(uri);

                     if (item.cached) {
                        if (activity.cacheFileExists(uri)) {
                           continue;
                        }
                        activity.audioCacheService.setDownloaded(uri, false);
                     } else {
                        if (item.state != CacheItem.CacheState.DOWNLOADED) {
                           continue;
                        }
                        if (activity.cacheFileExists(uri)) {
                           activity.audioCacheService.setDownloaded(uri, true);
                        } else {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                     }
                     changed = true;
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }

         // Boxed because the task is a raw AsyncTask; onPostExecute unboxes it.
         return (changed) ? Boolean.TRUE : Boolean.FALSE;
      }

      @Override
      protected final void onCancelled () {
      }

      @Override
      protected final void onPostExecute (Object result) {
         boolean changed = (Boolean)result;
         // Rows are redrawn only when the pass changed something and the list view still exists.
         if (!isCancelled() && changed && (activity.recyclerView != null)) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   private static boolean debugLogging = true;

   private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
   /**
    * Taken from the binder in playerConnection; null until the first connection and again after
    * onDestroy. Every command path checks it first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheService audioCacheService;
   /**
    * Holds bindService's return value from onStart and is set true again on connection; it decides
    * whether onStop unbinds.
    */
   private boolean cacheServiceBound;
   private PlaylistCacheMonitor cacheWatcher;
   private CacheSyncTask cacheSyncTask;

   /**
    * The list shown by the adapter. It is replaced by PlaylistManagerReceiver, and by the
    * service's own instance when onServiceConnected finds both are the same list.
    */
   private Playlist playlist;
   /**
    * Passed to AppInfo.getAppName to build the fallback share text when no track text is
    * available.
    */
   int nowPlayingAppId = -1;

   private LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;

   /**
    * Request code of a ringtone action waiting on a permission or settings screen: 1 ringtone, 2
    * notification sound, 3 alarm sound, -1 none. The permission and activity result callbacks read
    * it.
    */
   private int pendingRequestCode = -1;
   /**
    * Track index belonging to pendingRequestCode; reset to -1 together with it whenever the
    * request finishes or is refused.
    */
   private int pendingRingtoneType = -1;

   /**
    * Re-read from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Both are consumed once, by whichever of onServiceConnected and refreshPlaylistAdapter first
    * has both a playlist and a service.
    */
   private boolean startPlaybackPending;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
    */
   private int autoPlayTrack = -1;

   private int toolbarColor;
   /**
    * Both colours are replaced by applyToolbarTheme, which onCreate calls and onToolbarSwatchReady
    * calls again. Play, pause, skip and time views use accentColor; the shuffle and repeat
    * indicators use tintColor when inactive.
    */
   private int accentColor = 0xdfffffff;
   private int tintColor = 0xdfffffff;

   /**
    * One Toast is reused so that quick mode toggles replace its text instead of queueing a toast
    * per tap.
    */
   private Toast toast = null;

   /**
    * These flags decide which context menu entries are added and whether the matching groups act
    * when selected; share starts on, the three sound types start off.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Play and pause share one slot; updatePlayPauseButtons keeps exactly one of them visible.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Returns "audio_event"; the lowercase conversion only affects the constant prefix.
    */
   private static String getAnalyticsEventName () {
      return ("Audio".toLowerCase() + "_event");
   }

   /**
    * Builds the share text as "title (artist, album, year)", including only the parts that are
    * present, then a space and the URI for streams. With no title, the text is just the URI.
    * Example: title "Intro", artist "Band", no album, year "1999", stream URI "u" gives "Intro
    * (Band, 1999) u". The text is empty when the item is null or has neither title nor URI;
    * otherwise it is wrapped in the listening_to string.
    */
   private String getNowPlayingText (AudioItem item) {
      String text = "";

      if (item != null) {
         String trackTitle = item.title;
         if ((trackTitle != null) && (trackTitle.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String station = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasStation = ((station != null) && (station.length() > 0));

            if (hasArtist || hasAlbum || hasStation) {
               // start artist/album/year area
               trackTitle += " (";
               if (hasArtist) {
                  trackTitle += artist;
                  if (hasAlbum) {
                     trackTitle += ", " + album;
                  }
                  if (hasStation) {
                     trackTitle += ", " + station;
                  }
               } else {
                  if (hasAlbum) {
                     trackTitle += album;
                     if (hasStation) {
                        trackTitle += ", " + station;
                     }
                  } else {
                     if (hasStation) {
                        trackTitle += station;
                     }
                  }
               }
               // end artist/album/year area
               trackTitle += ")";
            }

            text = trackTitle;
            if (item.isShareable()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += item.uri;
            }
         } else {
            String uri = item.uri;
            if ((uri != null) && (uri.length() > 0)) {
               text = item.uri;
            }
         }
      }

      return ((text.length() > 0) ? getString(R.string.listening_to, text) : "");
   }

   /**
    * Request the proper permissions and if allowed setup the ringtone request
    */
   private void setRingtoneWithPermission (int requestCode, int itemIndex) {
      // The request is stored first so that every path below, including the asynchronous
      // permission result, can resume or clear it. When permission is already granted, the action
      // runs at once and the pending pair is cleared.
      pendingRequestCode = requestCode;
      pendingRingtoneType = itemIndex;
      int res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (res != PackageManager.PERMISSION_GRANTED) {
         // The rationale dialog's OK requests the permission under the stored code.
         // showConfirmDialog gives the same listener to Cancel, which is why BUTTON_NEGATIVE is
         // handled here and clears the request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // need to show a rationale dialog and if 'OK' then request permission
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  /* on allowed */ new DialogInterface.OnClickListener() {
               @Override
               public void onClick (DialogInterface dialog, int which) {
                  switch (which) {
                     case Dialog.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio450630.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                        break;

                     case Dialog.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                  }
               }

            },
                  /* on denied */ new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel (DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                     }
                  }
            );
         } else {
            // request permission without explaining: no rationale available
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      } else {
         // The codes match the context menu group ids, so group 1 becomes TYPE_RINGTONE, 2
         // TYPE_NOTIFICATION and 3 TYPE_ALARM; any other code only clears the pending pair.
         switch (requestCode) {
            case 1:
               setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingRequestCode = -1;
         pendingRingtoneType = -1;
      }
   }

   /**
    * Asks the user to allow changing system settings before setting a ringtone
    */
   private void requestWriteSettings (int requestCode, int itemIndex) {
      // Approving opens the system screen for changing settings for this package with request code
      // 50. onActivityResult then re-checks canWrite and continues into the storage permission
      // step with the stored pair.
      pendingRequestCode = requestCode;
      pendingRingtoneType = itemIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
         @Override
         public void onClick (DialogInterface dialog, int which) {
            switch (which) {
               case Dialog.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                  // Request code 50 is what onActivityResult matches to resume the ringtone
                  // request.
                  startActivityForResult(intent, 50);
                  break;

               case Dialog.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
            }
         }
      },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel (DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
               }
            }
      );
   }


   /**
    * Checks in order: external storage mounted, playlist present, index valid. It then refuses
    * live streams, and refuses ringtones on devices without voice telephony. Otherwise it hands
    * the item, the playlist key as its folder and the ringtone type to SetRingtoneService; every
    * refusal shows a long toast.
    */
   private void setRingtoneFromItem (int itemIndex, int type) {
      String name = null;

      if (isExternalStorageMounted()) {
         if (playlist != null) {
            boolean validIndex = playlist.isValidIndex(itemIndex);
            AudioItem item = null;
            if (validIndex) {
               item = playlist.getItem(itemIndex);
            }

            if (item != null) {
               if (item.type.isLiveStream()) {
                  // getRingtoneTypeName throws for anything but the three RingtoneManager types,
                  // which are the only values this activity passes.
                  name = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                  Toast.makeText(Audio450630.this, name, Toast.LENGTH_LONG).show();
               } else if (!hasVoiceTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(Audio450630.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent ringtoneIntent = new Intent(Audio450630.this, SetRingtoneService.class);
                  ringtoneIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
                  ringtoneIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
                  ringtoneIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(ringtoneIntent);
               }
            } else {
               Toast.makeText(Audio450630.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Audio450630.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         name = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

         Toast.makeText(Audio450630.this, name, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The gate for most UI updates and receiver actions: false whenever either side is missing,
    * otherwise the result of isSameAs.
    */
   private boolean isPlayingThisPlaylist () {
      return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
   }

   /**
    * False for a null or empty path or without a bound cache service; otherwise asks the service
    * for the file path of the URI and checks that the file exists. CacheSyncTask calls it from its
    * worker thread.
    */
   private boolean cacheFileExists (String path) {
      return ((audioCacheService != null) && (path != null) && (path.length() > 0) &&
            new File(audioCacheService.getFilePath(path)).exists());
   }


   private ServiceConnection playerConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected (ComponentName component, IBinder binder) {
         // The service is reached through the binder's serviceRef; the steps below check
         // audioService for null before using it.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

         serviceBound = true;

         // Runs before the playlist reconciliation below, so the controls first reflect whatever
         // the service is doing.
         updatePlayerUi();

         if ((audioService != null) && isPlayingThisPlaylist()) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
               if (progressBlinker != null) {
                  progressBlinker.start();
               }
            }
         }

         // With an empty service list, the local list is handed over without starting playback.
         // With the same list, the service's instance is adopted by the activity and the adapter
         // so both share one object. A different non-empty list is left playing in the service.
         if ((playlist != null) && (audioService != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if ((serviceList == null) || (serviceList.size() == 0)) {
               // use local playlist
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(serviceList)) {
               // prefer lists provided by service
               playlist = serviceList;
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               // update our adapter
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(serviceList);
               }
            }
            // A track index from the launching intent takes precedence over a plain start request.
            // Both flags are cleared so playback is started only once, whether this path or
            // refreshPlaylistAdapter gets to it first. As there, playback already under way is
            // not interrupted.
            boolean canStart = audioService.isStopped()
                  || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 starts
            // here and both flags are cleared. If the service is playing, nothing starts, but the
            // flags are still cleared.
            if (autoPlayTrack >= 0) {
               if (canStart) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               startPlaybackPending = false;
            } else if (startPlaybackPending) {
               if (canStart) {
                  playTrack(0);
               }
               startPlaybackPending = false;
            }
         }
         // Refreshed after connecting because the mode getters can fall back to the service's
         // modes.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected (ComponentName component) {
         // Only the flag changes; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }

   };

   /**
    * On connection the shared cache file is opened, the older per-activity cache file is merged
    * into it, and only then does a sync pass start, so the pass reads the merged entries.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected (ComponentName component, IBinder binder) {
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheServiceBound = true;

         audioCacheService.openFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio450630_cache.dat");

         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio450630.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected (ComponentName component) {
         cacheServiceBound = false;
         // audioCacheService itself is not cleared here, so code that checks it for null keeps
         // using the old reference.
         cacheWatcher = null;
      }
   };

   public class SetRingtoneReceiver extends BroadcastReceiver {

      public SetRingtoneReceiver () {
      }

      @Override
      public void onReceive (Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * True once playerConnection has connected; cleared in onStop and on disconnect.
    */
   private boolean serviceBound = false;
   /**
    * True from the bindService call until onStop. It stops onStart from binding a second time
    * while a connection is still on its way.
    */
   private boolean serviceBindRequested = false;

   private boolean blinkState = false;
   /**
    * Created with the thread that constructs the activity, so runnables posted from the info task
    * callbacks run on the UI thread.
    */
   private final Handler handler = new Handler();

   @Override
   public void onActivityResult (int requestCode, int resultCode, Intent intent) {
      // 50 is the request code used for the write-settings screen. If writing is now allowed and a
      // request is stored, it continues into the storage permission step; otherwise the stored
      // request is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
               setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
         } else {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);

   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Below Android M no separate permission is needed to write system settings, so it reports
    * true.
    */
   private boolean canWriteSettings () {
      boolean result = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }

      return (result);
   }

   /**
    * Reports true when no TelephonyManager is available; a phone type of PHONE_TYPE_NONE marks a
    * device without voice calls.
    */
   private boolean hasVoiceTelephony () {
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      boolean voiceTelephone = true;
      if (manager != null) {
         voiceTelephone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      }

      return (voiceTelephone);
   }

   private static boolean isExternalStorageMounted () {
      return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
   }

   /**
    * Saved preferences win. Because loadSavedRepeatMode returns OFF when nothing is saved, the
    * playlist, service and OFF fallbacks apply only when it returns null.
    */
   private Playlist.RepeatMode getRepeatMode () {
      Playlist.RepeatMode mode = loadSavedRepeatMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return (mode);
   }

   /**
    * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
    * SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode () {
      Playlist.ShuffleMode mode = loadSavedShuffleMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return (mode);
   }

   /**
    * The views are looked up lazily and cached. onStop nulls seekBar and trackTitleView so they
    * are looked up again after a restart.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * Mirrors the last text given to setTrackTitle, even when the view was missing, so other code
    * can compare against the no_track message; it is saved in the instance state.
    */
   private String statusText;

   /**
    * Until onCreateOptionsMenu has found the refresh item, the request is remembered in
    * refreshPending and replayed there.
    */
   private void showRefreshAction () {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshPending = false;
      } else {
         refreshPending = true;
      }
   }

   private void hideRefreshAction () {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshPending = false;
   }

   /**
    * Looks the seek bar up again on each call. When the service plays this list, it enables the
    * bar and, once prepared, loads duration, position, total time and title. Otherwise it resets
    * the controls to an idle no_track state and redraws the rows.
    */
   private void updatePlayerUi () {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {

         if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());
               // The service's text replaces the title only when no title has been set yet or it
               // shows no_track, so a message such as an error stays visible.
               if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int pos = audioService.getPosition();
               // A position of -1 is shown as 0:00 with the bar at the start; a duration of -1
               // likewise shows 0:00.
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int duration = audioService.getDuration();
               setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
               if (audioService.isPlaying()) {
                  // Starts the one-second polling of progressUpdater, which keeps reposting itself
                  // only while the service reports playing.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            // The listener is replaced on each call; only drags by the user seek, and they seek
            // the service only while it is playing this list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

               @Override
               public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && (audioService != null)) {
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch (SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch (SeekBar seekBar) {
               }

            });
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeDisplay();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private String getRingtoneTypeName (int ringtoneType) {
      int id = 0;

      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }

      return (getString(id));
   }

   /**
    * statusText is recorded before the view lookup, so a missing view still leaves the remembered
    * title correct.
    */
   private void setTrackTitle (String title) {
      statusText = title;

      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys; it is separate from
    * the activity-private preferences used for the list scroll position.
    */
   private SharedPreferences getPreferences2 () {
      return (getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", MODE_PRIVATE));
   }

   private Playlist.ShuffleMode loadSavedShuffleMode () {
      Playlist.ShuffleMode mode = null;

      SharedPreferences prefs = getPreferences2();
      if (prefs != null) {
         // valueOf throws if the stored string is not a ShuffleMode constant name; a missing key
         // yields SEQUENTIAL.
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      return (mode);
   }

   private Playlist.RepeatMode loadSavedRepeatMode () {
      Playlist.RepeatMode mode = null;

      SharedPreferences prefs = getPreferences2();
      if (prefs != null) {
         // A missing key yields OFF; a string that is not a RepeatMode constant name makes valueOf
         // throw.
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
               Playlist.RepeatMode.OFF.name()));
      }

      return (mode);
   }

   private void resetTimeDisplay () {
      // Also makes the time visible again, because the blinker can stop while the label is hidden;
      // nothing happens until the time view has been looked up.
      if ((progressBlinker != null) && (currentTimeView != null)) {
         progressBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private Runnable progressUpdater = new Runnable() {

      @Override
      public final void run () {
         // Stops rescheduling once the service is gone, onStop has nulled seekBar, or playback is
         // no longer playing, so polling ends by itself.
         if (audioService != null) {
            if (seekBar != null) {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               } else {
                  seekBar.setProgress(pos);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }

   };

   // blinks the current time while playback is paused
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

      @Override
      public final void run () {
         // Each tick flips the label; blinkState starts false, so the first tick hides the time.
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
         }
      }

   });

   /**
    * Creates the adapter on first use with this screen's row layout, or gives the existing adapter
    * the current list. It restores the saved scroll position and then consumes any pending
    * autoplay request once a service is bound.
    */
   private void refreshPlaylistAdapter () {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this  /* Item click */, this  /* Context menu */,
               playlist, R.layout.audio_list_row_audio450630));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListScroll();

      if ((playlist != null) && (audioService != null)) {
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or is paused on a different
            // playlist. Playback already under way is never interrupted. The pending flags are
            // cleared either way, so the request is used once.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            if (!startPlaybackPending) {
               // With nothing pending the method returns before clearing the flags, leaving an
               // autoPlayTrack of -1 and a false start flag as they were.
               return;
            }

            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(0);
            }
         }
         // Cleared on both branches so a start request is used at most once, even when it did not
         // start playback.
         startPlaybackPending = false;
      }
   }

   /**
    * Makes the track current in the local list, then takes the item from the adapter, so it needs
    * an adapter holding this list. Without an item or a bound service only the local index
    * changes.
    */
   private void playTrack (int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = (AudioItem)adapter.getItem(trackIndex);
      }

      if ((item != null) && (audioService != null)) {
         // The service gets the list before the play intent so that TRACK_INDEX refers to this
         // list; autoplay is turned off so the intent alone starts playback.
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, Audio450630.this, audioService.getClass());
         intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", trackIndex);

         // startService keeps the player running independently of this activity's binding.
         startService(intent);
         // Cleared so the next setTrackTitle looks the view up again.
         trackTitleView = null;
         // Not yet bound: binding with the same intent makes onServiceConnected refresh the UI.
         // Already bound: the UI is refreshed now.
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
         } else {
            updatePlayerUi();
         }
      }
   }

   private void setCurrentTimeText (String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText (String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * Scroll offset of the track info description; saved while the dialog shows and reapplied after
    * layout in onPrepareDialog.
    */
   int trackInfoScrollY;

   View trackInfoView;

   /**
    * Set when the refresh progress was requested before the menu existed; saved under
    * StartProgressWhenActionReady and replayed in onCreateOptionsMenu.
    */
   private boolean refreshPending;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
    */
   private boolean refreshAvailable;
   /**
    * True while the track info dialog should be filled and shown; cleared by its OK button or
    * cancel, and saved across recreation.
    */
   boolean showingTrackInfo;

   /**
    * Rebuilds the playlist through the manager. A list built by the expander with this screen's
    * key and current modes is published as the manager's current playlist, then EXPAND is
    * requested with the four resource arrays and a save afterwards. The result arrives as
    * PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until then.
    */
   private void expandPlaylist () {
      Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio450630_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Audio450630/playlist_26";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();

      Playlist initialList = expander.build();
      Audio450630_PlaylistManager.setCurrentPlaylist(initialList);

      intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450630_track_files);
      intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450630_track_titles);
      intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450630_track_descriptions);
      intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450630_track_types);
      intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450630_playlist.json");
      intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      showRefreshAction();
   }

   /**
    * The list is published through the manager's static current playlist before the SAVE request
    * is sent, so the request carries only the file name.
    */
   private void savePlaylist () {
      Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.action.SAVE", null,
            Audio450630.this, Audio450630_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450630_playlist.json");

      Audio450630_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   /**
    * Asks the manager to load the saved JSON list with a maximum age in milliseconds; the answer
    * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expansion.
    */
   private void loadPlaylistFromService (long refreshBeyondMillis) {
      Intent intent =
            new Intent("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.action.LOAD", null,
                  Audio450630.this, Audio450630_PlaylistManager.class);

      intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450630_playlist.json");

      intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshBeyondMillis);
      startService(intent);
   }

   /**
    * Holds the URI of the last live stream whose metadata request came back empty; isNewHtml then
    * lets the info dialog skip fetching it again. Saved across recreation.
    */
   volatile String lastBad7Html;
   private MenuItem refreshMenuItem;

   @Override
   public void onClick (View v) {
      if (v != null) {
         int id = v.getId();

         // Play resumes at the list's current index, or 0 without a list; the service gets this
         // list first so the index refers to it. Nothing happens until the player is bound.
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, Audio450630.this, audioService.getClass());
               intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
               intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
               startService(intent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Audio", "Play", "Audio450630");
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, Audio450630.this, audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, Audio450630.this, audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            // Previous and next drive the service only when it plays this list. Otherwise they
            // just move the local current index and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null, Audio450630.this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

               }
            }
         } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, Audio450630.this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle and announces the result in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, with a toast
            // naming the new mode.
            switch (mode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
      }
   }

   private void updatePlayPauseButtons (boolean playing) {
      // The caller's flag counts only when the service is playing this list, so another list's
      // playback always shows the play button.
      if (playing && isPlayingThisPlaylist()) {
         playing = true;
      } else {
         playing = false;
      }

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * OFF gets the plain repeat icon tinted with tintColor, ONE_TRACK the repeat-one icon in
    * accentColor, and ALL_TRACKS ends up with the plain icon in accentColor because the final
    * filter overrides the one set in its case.
    */
   private void updateRepeatIndicator (Playlist.RepeatMode mode) {
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

      if (imageView != null) {
         int tintTo = 0;
         switch (mode) {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               tintTo = tintColor;
               break;

            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               tintTo = accentColor;
               break;

            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               tintTo = accentColor;
               break;

            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         imageView.setColorFilter(tintTo, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the local list and to the service's list, shuffling each when turned on,
    * then updates the indicator, saves the mode and shows the message. Turning shuffle off does
    * not reorder either list.
    */
   private void setShuffleMode (Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // don't shuffle twice
            if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);

      // commit writes synchronously, so a following getShuffleMode already reads the new value.
      SharedPreferences prefs = getPreferences2();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }

   /**
    * Empty or null messages show nothing; each message replaces the text of the shared toast.
    */
   private void showToast (String message) {
      if ((message != null) && (message.length() > 0)) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * SHUFFLE keeps whatever icon is set and only tints it with accentColor; SEQUENTIAL sets the
    * shuffle icon with tintColor.
    */
   private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
      ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (imageView != null) {
         int tintTo;
         switch (mode) {
            case SEQUENTIAL:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               tintTo = tintColor;
               break;

            case SHUFFLE:
               tintTo = accentColor;
               break;

            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         imageView.setColorFilter(tintTo, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The service receives the mode even when it holds another list; the local list, indicator and
    * saved preference follow, then the optional toast.
    */
   private void setRepeatMode (Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPreferences2();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }

   @Override
   public final void onItemClick (int pos) {
      // Negative positions, such as a row without a position, are ignored.
      if (pos < 0) {
         return;
      }
      playTrack(pos);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Play", "Audio450630");
   }

   @Override
   public final void onCreateContextMenu (ContextMenu menu, int menuId) {

      // The menu id is the track index and travels as each entry's item id; the group id names the
      // action that onContextItemSelected dispatches on. Invalid indexes get no menu.
      if ((playlist == null) || !playlist.isValidIndex(menuId)) {
         return;
      }

      AudioItem item = playlist.getItem(menuId);
      if (item != null) {
         menu.setHeaderTitle(item.title);

         menu.add(6, menuId, 0, R.string.audio_context_menu_track_info);

      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);

      }

      // The ringtone entry also needs voice telephony, the same condition setRingtoneFromItem
      // enforces.
      if (ringtoneEnabled) {
         if (hasVoiceTelephony()) {
            menu.add(1, menuId, 0, R.string.audio_context_menu_ringtone);
         }
      }

      if (notificationSoundEnabled) {
         menu.add(2, menuId, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmSoundEnabled) {
         menu.add(3, menuId, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
         menu.add(4, menuId, 0, R.string.audio_context_menu_share);
      }

   }

   @Override
   public boolean onContextItemSelected (MenuItem item) {
      int itemId = item.getItemId();
      // An item id of -1 carries no track index, so the base class handles it.
      if (itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Group 6 stores the item and shows the progress dialog; onPrepareDialog for id 3 then
      // starts the fetch for pendingItem.
      if (groupId == 6) {
         // track info
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
               pendingItem = audioItem;
               showDialog(3);
            }
         }
         return true;
      }

      // Groups 1 to 3 re-check their enable flag, then go through the write-settings screen first
      // when needed and otherwise straight to the storage permission step.
      switch (groupId) {
         case 1:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(1, itemId);
               } else {
                  requestWriteSettings(1, itemId);
               }
            }
            break;

         case 2:
            if (notificationSoundEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(2, itemId);
               } else {
                  requestWriteSettings(2, itemId);
               }
            }
            break;

         case 3:
            if (alarmSoundEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(3, itemId);
               } else {
                  requestWriteSettings(3, itemId);
               }
            }
            break;

         case 4:
            if (shareEnabled) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     // The item's own text is used; an item with neither title nor URI falls back
                     // to a listening_to text with the app name.
                     String nowPlayingText = getNowPlayingText(audioItem);
                     if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, nowPlayingAppId));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;

         // Group 11 downloads the track and plays it when ready. The play intent carries the
         // index, the playlist id, the manager's action prefix, an optional title and a pending
         // LOAD intent for the saved list. It is wrapped in a PendingIntent under a fresh
         // IdGenerator code, so earlier requests are not overwritten.
         case 11:
            // download and play when ready
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  int requestCode = IdGenerator.next();
                  Playlist list = playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY",
                        null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                  if (list != null) {
                     playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", list.id);
                  }
                  playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio450630_PlaylistManager.getActionPrefix());
                  if ((title != null) && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio450630_PlaylistManager.createLoadIntent(this, "Audio450630_playlist.json");
                  playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  // A bound cache service takes the request directly; otherwise a DOWNLOAD intent
                  // with the autoplay PendingIntent starts the cache service.
                  if (playPendingIntent != null) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                     } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                     Analytics.logEvent("Audio", "Play", "Audio450630");
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         case 12:
            // download only
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Download only: a DOWNLOAD intent with autoplay off when the cache service is
                  // not bound, a direct call when it is; live and non-downloadable items are
                  // ignored.
                  if (audioCacheService == null) {
                     Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  } else {
                     audioCacheService.downloadFile(audioItem.uri);
                  }
               }
            }
            break;

         case 13:
            // cancel download
            if ((playlist != null) && (audioCacheService != null)) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;

         case 14:
         case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio450630");
            break;

         case 16:
            // pause
            if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId)) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

         case 17:
            // stop
            if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId)) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

         case 18:
            // play from the beginning
            if ((audioService != null) && (playlist != null)) {
               boolean changed = false;
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                  }
                  changed = true;
               } else if (audioCacheService != null) {
                  audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         case 19:
            // delete downloaded file
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  // Deletion goes through a DELETE intent when the cache service is not bound and
                  // through a direct call when it is.
                  if (audioCacheService == null) {
                     Intent deleteIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                  } else {
                     audioCacheService.deleteFile(audioItem.uri);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   private void showConfirmDialog (String question,
         DialogInterface.OnClickListener positive,
         DialogInterface.OnCancelListener onCancelListener) {

      // The same listener serves OK and Cancel and tells them apart by the button constant; back
      // or tapping outside goes to the cancel listener instead.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, positive).setNegativeButton(android.R.string.cancel, positive).setOnCancelListener(onCancelListener).create().show();
   }

   private boolean isNewHtml (String url) {
      // A null URI counts as not new; any other URI is new unless it equals the last one whose
      // metadata came back empty.
      return ((url != null) && !url.equals(lastBad7Html));
   }

   /**
    * Content of the track info dialog, written just before showDialog(2) and saved across
    * recreation so a rebuilt dialog shows the same text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The item whose info is being fetched, non-null while the progress dialog waits; saved as a
    * parcelable so it outlives recreation.
    */
   AudioItem pendingItem;
   /**
    * The fetch in flight; the progress dialog's cancel and onDestroy cancel it.
    */
   TrackInfoTask infoTask;

   @Override
   protected Dialog onCreateDialog (int id) {
      Dialog dialog = null;

      switch (id) {
         case 2:
            // track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                     @Override
                     public final void onClick (DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {

                     @Override
                     public final void onCancel (DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;

         case 3:
            // progress while fetching track info
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) builds a fresh one and prepares a new fetch.
            pd.setOnCancelListener(
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel (DialogInterface dialog) {
                        if (infoTask != null) {
                           infoTask.cancel(true);
                           infoTask = null;
                           pendingItem = null;
                           removeDialog(3);
                        }
                     }
                  }
            );
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Fills the track info dialog, or starts fetching the info of the pending item
    */
   @Override
   protected void onPrepareDialog (int dialogId, Dialog dialog) {
      super.onPrepareDialog(dialogId, dialog);

      switch (dialogId) {
         case 2:
            // Each optional section has a heading, a divider line and a text, all shown when its
            // value is non-empty and all GONE otherwise; the title falls back to the
            // track_has_no_title message.
            if (showingTrackInfo && (trackInfoView != null)) {
               TextView textView;
               View headingView;
               View lineView;

               textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
               }

               headingView = trackInfoView.findViewById(R.id.artist_heading);
               lineView = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }

               }

               headingView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }

               }

               headingView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }

               }

               headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }

               }

               headingView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posted so the saved offset is applied after the description has been
                        // laid out, when scrollTo has content to move within.
                        scrollView.post(new Runnable() {

                           @Override
                           public void run () {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;

         case 3:
            final AudioItem item = pendingItem;
            if (item != null) {
               // Live streams fetch stream metadata unless their URI is the last one that came
               // back empty, in which case the dialog opens at once with empty metadata.
               if (item.type.isLiveStream()) {
                  if (isNewHtml(item.uri)) {
                     pendingItem = item;
                     MetadataFetchTask.Listener l = new MetadataFetchTask.Listener() {

                        @Override
                        public void onMetadataLoaded (TrackMetadata metadata) {
                           showTrackInfoDialog(item, metadata);
                        }

                     };
                     MetadataFetchTask fetchTask = new MetadataFetchTask(l);
                     infoTask = fetchTask;
                     fetchTask.execute(new String[]{item.uri});
                  } else {
                     showTrackInfoDialog(item, TrackMetadata.empty());
                  }
               } else {
                  pendingItem = item;
                  TrackInfoTask.Listener l = new TrackInfoTask.Listener() {

                     @Override
                     public void onTrackInfoReady (final String title, final String album, final String artist, final String year) {
                        // The file's artist, album and year go into the dialog; title and
                        // description come from the item.
                        infoTask = null;
                        pendingItem = null;
                        // The dialog changes are posted to the handler and therefore run on the UI
                        // thread.
                        handler.post(new Runnable() {

                           @Override
                           public void run () {
                              removeDialog(3);
                              trackInfoTitle = item.title;
                              trackInfoShoutcast = "";
                              trackInfoArtist = artist;
                              trackInfoAlbum = album;
                              trackInfoYear = year;
                              trackInfoDescription = item.description;
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(2);
                           }
                        });
                     }

                  };

                  if (item.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(l);
                     infoTask = assetTask;
                     try {
                        String audioTrackPath = item.uri;
                        String audioFolder = (playlist != null) ? playlist.key : null;
                        // Example: key "Audio450630/playlist_26" and URI "a.mp3" give the asset
                        // path "Audio450630/playlist_26/a.mp3"; without a key the URI is used
                        // alone.
                        String completePath = ((audioFolder != null) && !"".equals(audioFolder)) ? audioFolder + "/" + audioTrackPath : audioTrackPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(completePath)});
                     } catch (IOException e1) {
                        // An asset that cannot be opened still gets a dialog, showing only the
                        // item's title and description.
                        e1.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {

                              @Override
                              public void run () {
                                 removeDialog(3);
                                 showTrackInfoDialog(item, null);
                              }
                           });
                        }
                     }
                  } else {
                     // Non-asset files are read by StreamInfoTask from the item's URI.
                     StreamInfoTask streamTask = new StreamInfoTask(l);
                     infoTask = streamTask;
                     streamTask.execute(new String[]{item.uri});
                  }
               }
            } else {
               // No pending item, as after a cancel, so the progress dialog is just removed.
               if (handler != null) {
                  handler.post(new Runnable() {

                     @Override
                     public void run () {
                        removeDialog(3);
                     }
                  });
               }
            }
            break;
      }
   }

   /**
    * Clears the fetch state, then builds the info on the UI thread. Artist, album and year are
    * always blank here; only title, description and the stream section are filled.
    */
   private void showTrackInfoDialog (final AudioItem item, final TrackMetadata metadata) {
      infoTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {

            @Override
            public void run () {
               removeDialog(3);

               if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                  String separator = System.getProperty("line.separator");

                  // Example: item title "Station" and song title "Song" give "Station", two line
                  // separators, then "Song"; an empty song title leaves just the item title.
                  trackInfoTitle = (metadata.getSongTitle().length() > 0)
                        ? item.title + separator + separator + metadata.getSongTitle() : item.title;

                  String shoutCast = "";
                  // The stream section lists, one per line, online or offline status, current and
                  // unique listeners, peak, maximum and bitrate, each through its format string.
                  shoutCast += getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  shoutCast += separator;
                  shoutCast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                  shoutCast += separator;
                  shoutCast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                  shoutCast += separator;
                  shoutCast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                  shoutCast += separator;
                  shoutCast += getString(R.string.metadata_bitrate, metadata.bitrate);

                  trackInfoShoutcast = shoutCast;
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);

               // A live stream with no metadata has its URI recorded, so the next info request for
               // it skips the fetch through isNewHtml.
               if (item.type.isLiveStream() && ((metadata == null) || (metadata == TrackMetadata.empty()))) {
                  lastBad7Html = item.uri;
               }
            }
         });
      }

   }

   @Override
   public void onRequestPermissionsResult (int permsRequestCode, String[] permissions, int[] grantResult) {
      // Codes 1 to 3 come from the ringtone flow; only a granted first result sets the stored
      // track. The stored request is cleared afterwards for every code.
      switch (permsRequestCode) {
         case 1:
            if (grantResult.length > 0 && (grantResult[0] == PackageManager.PERMISSION_GRANTED)) {
               setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResult.length > 0 && (grantResult[0] == PackageManager.PERMISSION_GRANTED)) {
               setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResult.length > 0 && (grantResult[0] == PackageManager.PERMISSION_GRANTED)) {
               setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(permsRequestCode, permissions, grantResult);
            break;
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   // sync up the given playlist with the playlist the service holds, if any, and hand it to the service
   private void syncPlaylistFromService (Playlist newPlaylist) {
      // Needs both a service and a list; the list is always handed to the service unless the
      // service holds a list that neither matches nor isSameAs it.
      if ((audioService != null) && (newPlaylist != null)) {
         Playlist list = audioService.getPlaylist();
         if (list != null) {
            Playlist.checkIntegrity();
            // The callers assign the new list to the field before calling, so this compares the
            // service's list with the new one itself.
            if (!list.matches(playlist)) {
               if (!list.isSameAs(newPlaylist)) {
                  return;
               }
               // The service list's index is kept when its item is the service's current item;
               // otherwise the current item is looked up in the new list, first as an item and
               // then by URI, and -1 leaves the new list's index unchanged.
               int index = list.getCurrentIndex();
               if ((index == -1) || !AudioItem.areSame(list.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // Copied whenever the service holds a list that was not rejected above, so rows can
            // show the player's state.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * True when the playlist comes from the manager rather than straight from resources; saved so a
    * recreated activity does not recompute it while the manager is busy.
    */
   private boolean playlistExpandable;

   @Override
   protected void onRestart () {
      super.onRestart();
      // After a restart an expandable list follows the manager's status: EXPANDED expands again,
      // SAVED reloads the file if it is older than 86,400,000 ms (24 hours), and any other status
      // does nothing.
      if (playlistExpandable) {
         AdLoader.reset();

         PlaylistStatus status = Audio450630_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFromService(86400000L);
         }
      }
   }

   @Override
   public void onResume () {
      super.onResume();

   }

   @Override
   public Object onRetainCustomNonConfigurationInstance () {
      // Marks a retained configuration change; onPause clears it again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   private boolean retainingInstance;

   @Override
   public void onSaveInstanceState (Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingItem != null) {
         outState.putParcelable(GettingTrackInfo, pendingItem);
      }

      outState.putString(BadHtml7, lastBad7Html);

      outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog shows; otherwise the
      // last stored offset is not written.
      if (showingTrackInfo && (trackInfoView != null)) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TrackInfoScrollY, trackInfoScrollY);
         }
      }

      outState.putString(TrackInfoTitle, trackInfoTitle);
      outState.putString(TrackInfoAlbum, trackInfoAlbum);
      outState.putString(TrackInfoArtist, trackInfoArtist);
      outState.putString(TrackInfoYear, trackInfoYear);
      outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
      outState.putString(TrackInfoDescription, trackInfoDescription);

      // Saved under StartProgressWhenActionReady so a recreated activity replays the refresh
      // progress once its menu exists.
      outState.putBoolean(StartProgressWhenActionReady, refreshPending);
      outState.putBoolean(NeedRefreshAction, refreshAvailable);
      outState.putBoolean(PlaylistIsExpandable, playlistExpandable);

      outState.putString(StatusText, statusText);

   }

   /**
    * Bundle keys for onSaveInstanceState and onCreate; both sides must use the same names.
    */
   private static final String TrackInfoTitle = "TrackInfoTitle";
   private static final String TrackInfoAlbum = "TrackInfoAlbum";
   private static final String TrackInfoArtist = "TrackInfoArtist";
   private static final String TrackInfoYear = "TrackInfoYear";
   private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
   private static final String TrackInfoDescription = "TrackInfoDescription";

   private static final String TrackInfoScrollY = "TrackInfoScrollY";
   private static final String ShowingTrackInfo = "ShowingTrackInfo";
   private static final String GettingTrackInfo = "GettingTrackInfo";
   private static final String BadHtml7 = "LastBad7Html";
   private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
   private static final String NeedRefreshAction = "NeedRefreshAction";
   private static final String PlaylistIsExpandable = "PlaylistIsExpandable";

   private static final String StatusText = "StatusText";

   /**
    * Created in onCreate, before onStart registers the receivers with it.
    */
   private LocalBroadcastManager broadcastManager;

   @Override
   public void onStart () {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);

      // Binds once per start with the START action; serviceBindRequested keeps a slow connection
      // from being requested twice.
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         Intent intent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }

      if (!cacheServiceBound) {
         // Stores bindService's result, so a failed bind is tried again on the next start.
         cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev710560.app877001.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev710560.app877001.Audio450630.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Until the player connects, this shows the idle state, because isPlayingThisPlaylist is
      // false without a service.
      updatePlayerUi();
   }


   @Override
   protected String getActivityTypeForAnalytics () {
      return ("Audio");
   }

   @Override
   protected String getActivityTitleForAnalytics () {
      return (getString(R.string.Audio450630_activity_title));
   }

   /**
    * Captured in onCreate from the default display.
    */
   int displayRotation = -1;

   @Override
   public void onStop () {
      super.onStop();

      // Saves an expandable list unless the manager is still saving or expanding, so it does not
      // overlap an operation already in progress.
      if (playlistExpandable) {
         if (!Audio450630_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinds also when the bind was only requested, since bindService registered the connection
      // before it connected.
      if (serviceBound || serviceBindRequested) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      if (cacheServiceBound) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Nulled so the next start looks these views up again.
      trackTitleView = null;
      seekBar = null;

      hideRefreshAction();
   }

   /**
    * Scrolls to the row saved by saveListState in the activity-private preferences, or to the top
    * when nothing is saved.
    */
   private void restoreListScroll () {
      int index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         index = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Saves the first fully visible row, or 0 when none. It also saves the playlist's playback
    * state and current track, which needs playerState to be non-null.
    */
   private void saveListState () {

      // The row index goes to the activity-private preferences read by restoreListScroll.
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (playlist != null) {
                  AudioService.PlaybackState listState = playlist.playerState;
                  editor.putString("playerState", listState.name());
                  int trackIndex = playlist.getCurrentIndex();
                  editor.putInt("currentTrack", trackIndex);
               }
               editor.commit();
            }
         }
      }
   }

   @Override
   public void onPause () {
      super.onPause();

      // Saved on every pause so the position survives the activity being stopped or destroyed.
      saveListState();
      retainingInstance = false;
   }

   @Override
   protected void onRestoreInstanceState (Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);

   }

   @Override
   protected boolean isToolbarEnabled () {
      return (true);
   }

   @Override
   protected boolean isDetailActivity () {
      return (false);
   }

   @Override
   protected boolean getHandleCustomWindowColor () {
      return (false);
   }

   @Override
   protected void setContentView () {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onToolbarSwatchReady (int dominantColor, int accentColor) {
      // -1 means no colour was found; the controls then keep their background, but the accent is
      // still applied.
      if (dominantColor != -1) {
         toolbarColor = dominantColor;
         LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (controlLayout != null) {
            controlLayout.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarTheme(accentColor);
   }

   /**
    * An accent of -1 takes the text colour of the toolbar theme, keeping the previous accent if
    * the theme attribute does not resolve. tintColor is derived from the accent through the same
    * theme. The accent goes to play, pause, skip and the text views, the tint to shuffle and
    * repeat.
    */
   private void applyToolbarTheme (int accentColor) {
      if (accentColor == -1) {
         // no color given; take it from the toolbar theme
         int resolved = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (resolved != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, resolved);
            this.accentColor = accentColor = ThemeUtils.getTextColor(toolbarContext);
         }
      } else {
         this.accentColor = accentColor;
      }
      tintColor = this.accentColor;

      int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResourceId != 0) {
         Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResourceId);
         tintColor = ThemeUtils.getSecondaryColor(toolbarContext, this.accentColor);
      }

      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView title = (TextView)findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(this.accentColor);
      }

      TextView time = (TextView)findViewById(R.id.time_current);
      if (time != null) {
         time.setTextColor(this.accentColor);
      }

      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

      }
      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      time = (TextView)findViewById(R.id.time_total);
      if (time != null) {
         time.setTextColor(this.accentColor);
      }

   }

   @Override
   public void onCreate (Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Set first, because onStart uses it to register receivers.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      int titleId = R.string.Audio450630_activity_title;

      setToolbarTitle(titleId);

      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With an inflated id of -1 the inflated layout keeps its own id.
         stub.setInflatedId(-1);
         View controlsView = stub.inflate();

         if (controlsView == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Created unconditionally, since adapter calls and receiver paths use recyclerView without a
      // null check.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean gettingTrackInfo = false;
      // Restores the track info dialog, the remembered title and the refresh flags;
      // gettingTrackInfo records that an info fetch was under way.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);

         lastBad7Html = savedInstanceState.getString(BadHtml7);

         pendingItem = (AudioItem)savedInstanceState.getParcelable(GettingTrackInfo);
         gettingTrackInfo = (pendingItem != null);

         trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
         trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
         trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
         trackInfoYear = savedInstanceState.getString(TrackInfoYear);
         trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
         trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
         trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);

         statusText = savedInstanceState.getString(StatusText);
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         refreshPending = savedInstanceState.getBoolean(StartProgressWhenActionReady, false);
         refreshAvailable = savedInstanceState.getBoolean(NeedRefreshAction, false);

         playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable, false);
      }

      Intent intent = getIntent();
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

         intent.getBooleanExtra("fromNotification", false);
      }

      startPlaybackPending = false;
      // A list is set up here only when the manager is neither loading nor expanding. An
      // expandable list is loaded from the saved file, while a fixed one is built from the
      // resource arrays and shown at once.
      if (!Audio450630_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio450630_track_types, R.array.Audio450630_track_files);

         if (playlistExpandable) {
            refreshAvailable = true;
            long refreshBeyondMillis = 86400000L;
            // A track info dialog that was showing or being fetched lowers the maximum age from
            // 86,400,000 ms (24 hours) to 0.
            if (showingTrackInfo || gettingTrackInfo) {
               refreshBeyondMillis = 0L;
            }
            loadPlaylistFromService(refreshBeyondMillis);

         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            expander.key = "Audio450630/playlist_26";
            expander = expander.fromResources(this, R.array.Audio450630_track_files,
                  R.array.Audio450630_track_titles,
                  R.array.Audio450630_track_descriptions,
                  R.array.Audio450630_track_types);

            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();

            expander.ownerClassName = getClass().getName();
            playlist = expander.build();

            refreshPlaylistAdapter();
         }
      } else {
         // While the manager is busy, a recreated activity keeps its saved flags; only a first
         // start works out expandability again.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio450630_track_types, R.array.Audio450630_track_files);
            refreshAvailable = playlistExpandable;
         }

         if (Audio450630_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      applyToolbarTheme(-1);
   }

   @Override
   public void onDelayedAdLoad () {
      super.onDelayedAdLoad();
      AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onUserLeaveHint () {
   }

   @Override
   public void onDestroy () {
      // Cancels any info fetch, drops the service reference and stops the blinker, so neither the
      // fetch nor the blinker acts on the destroyed activity.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }

      pendingItem = null;
      audioService = null;
      if (progressBlinker != null) {
         progressBlinker.stop();
      }

      super.onDestroy();
   }

   @Override
   public String[] getParentClassNamesArray () {
      // Class names of possible parent activities for up navigation, taken from a resource array.
      String[] array = getResources().getStringArray(R.array.activity_000_classes);
      return (array);
   }

   @Override
   protected boolean isParentReachable () {
      return (activityHelper.isReachable(this, "material"));
   }

   @Override
   public boolean onCreateOptionsMenu (Menu menu) {
      // Grab the menu inflater.
      MenuInflater inflater = getMenuInflater();

      // Inflate our menu from a resource file.
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // When share is on, the share item is pinned to the action bar with an icon; when off, it is
      // removed.
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists, and a progress request made before
      // the menu existed is shown now.
      if (refreshAvailable) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshPending) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onOptionsItemSelected (MenuItem item) {
      boolean handled = false;

      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;

      int itemId = item.getItemId();
      switch (itemId) {
         // Repeat entries act only when a list exists; without one they are left to the base
         // class.
         case R.id.repeat_mode_off:
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            // Shuffle entries apply the mode but leave handled false, so the base class also sees
            // the selection.
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;

         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, Audio450630.this, audioService.getClass()));
            }

            handled = true;
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;

         case R.id.refresh:
            // Saves the scroll position, then rebuilds the list through the manager.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio450630");
            handled = true;
            break;

         case R.id.share:
            String nowPlayingText = "";
            // A prepared player supplies its own now-playing text plus the current item's URI when
            // shareable. Otherwise the list's current item is used, and an empty result falls back
            // to the app name.
            if ((audioService != null) && audioService.isPrepared()) {
               String trackTitle = audioService.getNowPlayingText();
               if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                  nowPlayingText = getString(R.string.listening_to, trackTitle);
               }
               AudioItem item2 = audioService.getCurrentItem();
               if ((item2 != null) && item2.isShareable()) {
                  if (nowPlayingText.length() > 0) {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += item2.uri;
               }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, nowPlayingAppId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                  nowPlayingText);
            startActivity(shareIntent);

            handled = true;
            break;

         default:
            break;
      }

      // The base class handles anything not marked handled, including both shuffle entries.
      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onPrepareOptionsMenu (Menu menu) {
      // Each time the menu opens, the shuffle and repeat submenus check the entry matching the
      // current modes, read through the same getters as the indicators.
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu menu2 = menuItem.getSubMenu();
         if (menu2 != null) {
            int menuTag = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem item = menu2.findItem(menuTag);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu menu3 = menuItem.getSubMenu();
         if (menu3 != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int menuTag = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  menuTag = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  menuTag = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }
            MenuItem item = menu3.findItem(menuTag);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

}
