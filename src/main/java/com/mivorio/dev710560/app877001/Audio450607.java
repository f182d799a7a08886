/*
 * Shows an audio playlist with play, pause, previous and next controls, a seek bar, shuffle and
 * repeat indicators, and a per-track context menu for track info, ringtone, notification or alarm
 * sound, sharing and download-cache actions. In onStart it binds to AudioService for playback and
 * to AudioCacheService for download state, and it registers local receivers for the player, the
 * ringtone service and Audio450607_PlaylistManager; onStop undoes all of these. The playlist is
 * either built from resource arrays right in onCreate or loaded or expanded in the background by
 * the playlist manager. In that case it comes back through the manager's static getLoadedPlaylist
 * after a broadcast, and the screen then hands it to the player service. Receiver updates and
 * previous/next routing check isPlayingPlaylist, so a service playing some other list is not
 * driven or mirrored here. Shuffle and repeat modes are kept in shared preferences, and those
 * stored values win over the playlist's own fields.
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

import com.mivorio.dev710560.app877001.AudioService.PlaybackState;
import com.mivorio.dev710560.app877001.Playlist.RepeatMode;
import com.mivorio.dev710560.app877001.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio450607 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean showAllowed = true;
  /**
   * Static, so one checker serves every instance of this screen; isParentReachable is its only use
   * here.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  private int toolbarColor;
  /**
   * Stays -1 here; it is passed to AppInfo.getAppName to build the fallback share text when no
   * track description is available.
   */
  int stationId = -1;
  /**
   * Last text passed to setTrackTitle, kept even when the title view cannot be found. Several
   * handlers compare it with the no_track string to decide whether to clear or replace the title,
   * and it is saved in the instance state.
   */
  private String statusText;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton, pauseButton;
  private TextView trackTitleView, currentTimeView, totalTimeView;
  private SeekBar seekBar;
  private MenuItem refreshMenuItem;

  private PlaylistCacheMonitor pendingCacheTask;

  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Starting value for the control tint; applyToolbarColors replaces it at the end of onCreate and
   * again from onToolbarSwatchReady.
   */
  private int accentColor = -536870913;
  private int defaultTint = -536870913;

  /**
   * Set from the return value of bindService in onStart and to true on connection; cleared on
   * disconnection and after unbinding in onStop, so onStart binds again next time.
   */
  private boolean cacheBound;

  /**
   * Reloaded from PodcastPreferences at each onStart.
   */
  private PlayerType playMode = PlayerType.STREAM;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Cache-service connection: on connect it takes the service instance from the binder, calls
   * openFile and mergeAndDelete with the two cache file names, then starts a CacheSyncTask that
   * reconciles each playlist item's cache state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.openFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio450607_cache.dat");

      // A new task for each connection; onStop cancels it and drops the reference.
      cacheSyncTask = new CacheSyncTask();
      // Must be set before execute, because doInBackground reads the playlist and both services
      // through this field.
      cacheSyncTask.activity = Audio450607.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingCacheTask = null;
    }
  };

  private boolean serviceConnected = false;
  private boolean serviceBindRequested = false;

  /**
   * Player-service connection: on connect it refreshes the controls, resumes the blinking time for
   * a paused track on this list, reconciles the screen's playlist with the service's, and consumes
   * any pending auto-play request.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceConnected = true;
      // Runs before the playlist handoff below, so the seek bar first reflects whatever list the
      // service already holds.
      refreshPlayerState();
      if (audioService != null && isPlayingPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }
      // Only with a loaded playlist: a service with no list or an empty one receives ours, while a
      // service holding a list that isSameAs ours lends us its instance. A service on an unrelated
      // list keeps it.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // Service doesn't have a playlist, so give it the one that we loaded.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else {
          // Service has an existing playlist; adopt its instance if it is the same playlist.
          if (playlist.isSameAs(servicePlaylist)) {
            // Adopting the service's instance makes the screen and the service share one Playlist
            // object. setShuffleMode relies on this through hasSameOrder so it does not shuffle
            // the same list twice.
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
              playlistAdapter.setPlaylist(servicePlaylist);
          }
        }
        // Playback starts only on a stopped service or one paused on another list. For example, a
        // service paused on this same list stays paused, so reopening the screen does not resume
        // it.
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
        // autoPlayTrack comes from the launching intent. It is cleared here whether or not
        // playback started, so the request is used at most once; refreshList clears it the same
        // way.
        if (autoPlayTrack >= 0) {
          if (canPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else {
          if (autoPlayPending) {
            if (canPlay) {
              playTrack(0);
            }
            autoPlayPending = false;
          }
        }
      }
      // Runs even without a playlist, so the indicators follow the stored preferences from the
      // first connection.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceConnected = false;
    }
  };

  /**
   * Mirrors player broadcasts into the controls: playback state, seek position, now-playing text
   * and error messages.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        // Playlist owned by the service is not the same as the one that
        // is displayed, so we may as well ignore its broadcasts.
        return;
      }

      if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
        intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
        // The state extra must be the name of a PlaybackState constant, because valueOf throws for
        // any other value.
        switch (AudioService.PlaybackState.valueOf(stateText)) {
          // A new track is loading: show its title and the pause button, and reset the position to
          // the start.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTime("0:00");
            break;

          // Stopped: zero the seek bar, show the play button and end any blinking.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A title of no_track is kept; any other text is cleared. A null statusText leaves the
            // title as it is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          case Playing:
            refreshPlayerState();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused: the current time starts blinking until the next Preparing, Playing or Stopped
          // state.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }

        // Rows are redrawn after every state change, so per-row play indicators follow the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();

      } else if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra is in the same units as the seek bar maximum, which
        // refreshPlayerState sets from getDuration; a missing extra reads as 0.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }

      } else if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
        // Empty or missing text falls back to the no_track string. Non-empty text may still be
        // cleared below when the service has stopped.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              // Only show no-track if we didn't have a real track to begin with,
              // otherwise the supplied text gives info about a title that no
              // longer applies, e.g. description or shoutcast info.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                nowPlaying = "";
            }
          }
        }
        setTrackTitle(nowPlaying);

      } else if ("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
        // Errors reuse the title slot and become the new statusText; a null message leaves the
        // title unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Maps a RingtoneManager type to the string resource used in toast messages. Any type other than
   * ringtone, notification or alarm throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int titleId;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        titleId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        titleId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        titleId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(titleId);
  }

  /**
   * Applies results from the playlist manager: a loaded or expanded playlist replaces the screen's
   * list and is pushed to the player service, a failed load falls back to expansion, and an
   * expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        // Evaluated before the playlist field is replaced, so it tests the service against the
        // previous list. It is false with no bound service, true when the service has no list, and
        // otherwise true only when the service's list isSameAs ours.
        boolean servicePlaylistIsOurs = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

        // Modes are read before the field changes. Stored preferences win when available;
        // otherwise the previous list's modes or the service's modes are used, and the new list
        // inherits them.
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();

        // The manager hands the list over through a static slot instead of the intent; a null slot
        // leaves the current screen unchanged.
        Playlist loadedPlaylist = Audio450607_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Gives the service the new list and carries over the service's current track and player
          // state.
          syncServicePlaylist(playlist);

          refreshList();
          updateModeIndicators();

          // Save the playlist in shuffled and expanded form.
          savePlaylist();

          if (servicePlaylistIsOurs) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Redraws the seek bar and buttons for the new list and restarts the blinking time for a
          // paused track.
          refreshPlayerState();
          if (audioService != null) {
            if (isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
              startBlinking();
            }
          }
        }

      } else if ("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be used, so the list is rebuilt from resources; the reply arrives as
        // PLAYLIST_EXPANDED.
        expandPlaylist();

      } else if ("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handoff as PLAYLIST_LOADED but without an explicit save, since expandPlaylist asks
        // the manager to save after expanding. The refresh spinner is hidden even when no list was
        // delivered.
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        boolean servicePlaylistIsOurs = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio450607_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();
          updateModeIndicators();

          if (servicePlaylistIsOurs) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

        }

        // Collapses the action view that expandPlaylist expanded, or drops the pending request if
        // the menu does not exist yet.
        hideRefreshAction();

      } else if ("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.broadcast.ERROR".equals(action)) {
        PlaylistStatus status;
        // The status name must match a PlaylistStatus constant for valueOf; only ERROR_EXPANDING
        // has an effect here.
        String statusName = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          status = PlaylistStatus.valueOf(statusName);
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
   * Set when the player service connects and cleared in onDestroy; onStop unbinds without clearing
   * it.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheSyncTask;

  /**
   * Track index requested by the launching intent, or -1 for none; consumed by refreshList or
   * onServiceConnected, whichever first runs with both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;
  /**
   * Whether the track list needs background expansion. It is saved in the instance state and gates
   * the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * The displayed list. It is replaced by playlist manager broadcasts or by the service's own
   * instance when that isSameAs it, and the adapter is pointed at each new list.
   */
  private Playlist playlist;

  /**
   * Builds a string from an audio item containing the most
   * significant attributes (title, artist, album, year, etc)
   * for describing the item.
   * @param audioItem The item to describe.
   * @return A string.
   */
  private String describeItem(AudioItem audioItem) {
    // Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". An album alone gives
    // "Song (B)". With no title, only the uri is used. When isShareable is true, the uri is appended
    // after a space.
    String description = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          description = title + " (";
          if (hasArtist) {
            description += artist;
            if (hasAlbum) {
              description += ", " + album;
            }
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasAlbum) {
            description += album;
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasYear) {
            description += year;
          }
          description += ")";
        } else {
          description = title;
        }
        // For a titled item the uri is appended only when the item is shareable, e.g. "Song (A,
        // 1999) " followed by the uri.
        if (audioItem.isShareable()) {
          if (description.length() > 0)
            description += " ";
          description += audioItem.uri;
        }
      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0)
          description = audioItem.uri;
      }
    }
    // Non-empty text is wrapped in the listening_to resource; with no field available the result is
    // empty.
    return description.length() > 0 ? getString(R.string.listening_to, description) : "";
  }

  /**
   * Lower-cases the type name and appends a suffix, giving audio_event.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with a fixed key string.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem playlistItem = playlist.getItem(position);
      if (playlistItem != null) {
        menu.setHeaderTitle(playlistItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // A ringtone needs both the allowed flag and a device with a phone radio; the other sound
      // types check only their flags.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  // Fills the track info fields from the item and any stream metadata.
  private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
    String description;
    // Empty metadata is recognised by identity with the shared TrackMetadata.empty() instance, so
    // any other object counts as real metadata.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String divider = System.getProperty("line.separator");
      trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + divider + divider + metadata.getSongTitle() : item.title);
      // A status of 0 reads as offline, and any other value as online.
      boolean serverOnline = (metadata.status != 0);
      description = getString(serverOnline ? R.string.metadata_status_online : R.string.metadata_status_offline) + divider +
          getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + divider +
          getString(R.string.metadata_peak_listeners, metadata.peakListeners) + divider +
          getString(R.string.metadata_max_listeners, metadata.maxListeners) + divider +
          getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      trackInfoTitle = item.title;
      description = "";
    }

    trackInfoShoutcast = description;
    // Artist, album and year are cleared because stream metadata does not carry them; they are
    // filled only from file tags in onPrepareDialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Checks in turn for mounted storage, a playlist, a valid index, a non-live track and, for
   * ringtones, telephony; each failure shows its own toast. Otherwise SetRingtoneService receives
   * the item, the playlist key as its folder and the ringtone type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    if (!isStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = null;

      if (playlist.isValidIndex(trackIndex))
        item = playlist.getItem(trackIndex);

      if (item != null) {
        // A live stream has no fixed file to install, so it is refused with a toast naming the
        // sound type.
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
            intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Views are looked up lazily and cached; a failed lookup is retried on the next call.
   */
  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(currentTime);
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(totalTime);
  }

  /**
   * statusText is updated before the view lookup, so the text survives in the saved state even
   * when the view cannot be found yet.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * The pause button shows only when asked for and the service holds this list; a service playing
   * another list leaves the play button visible here.
   */
  private void updatePlayPauseButtons(boolean showPauseButton) {
    boolean playingPlaylist;

    playingPlaylist = showPauseButton && isPlayingPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null) {
      if (playingPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null) {
      if (playingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Contents of the track-info dialog, filled by setTrackInfo or the tag-reading callback and
   * saved in the instance state, so the dialog can be refilled after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Returns false for a null uri or one equal to lastBadHtml, the last live stream whose metadata
   * came back empty, so that stream is not fetched again.
   */
  private boolean hasNewHtml(String streamUrl) {
    boolean newHtml = streamUrl != null && !streamUrl.equals(lastBadHtml);
    return newHtml;
  }

  private boolean isFileCached(String filePath) {
    // False when the cache service is unbound or the key is empty. The track's key is resolved to
    // its file through the service before the file check.
    return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
  }

  /**
   * Item whose info is being fetched. It is saved as a parcelable so the progress dialog can
   * restart the fetch after recreation.
   */
  AudioItem pendingItem;
  /**
   * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask pendingTask;

  /**
   * Called when we are about to show a dialog; fills in the track info
   * dialog or starts loading the info for the pending item.
   *
   * @param id ID of the dialog, which is a dialog number.
   * @param d  The dialog.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog d) {
    super.onPrepareDialog(id, d);

    if (id == c_infoDialogId) {
      // Fills only when the dialog is flagged as showing and its view was inflated in
      // onCreateDialog.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

        // Artist, album, year, stream and description sections each show their heading, divider
        // and text only when that text is non-empty; otherwise all three are hidden.
        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        String text = trackInfoArtist;
        boolean hasData = text != null && text.length() > 0;
        if (hasData) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null) {
            descriptionTextView.setText(text);
            descriptionTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (descriptionTextView != null)
            descriptionTextView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        descriptionTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        text = trackInfoAlbum;
        hasData = text != null && text.length() > 0;
        if (hasData) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null) {
            descriptionTextView.setText(text);
            descriptionTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (descriptionTextView != null)
            descriptionTextView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        descriptionTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        text = trackInfoYear;
        hasData = text != null && text.length() > 0;
        if (hasData) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null) {
            descriptionTextView.setText(text);
            descriptionTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (descriptionTextView != null)
            descriptionTextView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        descriptionTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        text = trackInfoShoutcast;
        hasData = text != null && text.length() > 0;
        if (hasData) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null) {
            descriptionTextView.setText(text);
            descriptionTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (descriptionTextView != null)
            descriptionTextView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        text = trackInfoDescription;
        hasData = text != null && text.length() > 0;
        if (hasData) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null) {
            descriptionTextView.setText(text);
            descriptionTextView.setVisibility(View.VISIBLE);

            {
              // The scroll is posted so it runs after the dialog's layout pass, restoring the
              // offset saved in onSaveInstanceState.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        } else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (descriptionTextView != null)
            descriptionTextView.setVisibility(View.GONE);
        }
      }
    } else if (id == c_gettingInfoId) {
      // Preparing the progress dialog starts the fetch for pendingItem; the progress dialog is
      // removed when the result or a failure is posted.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream gets a network metadata fetch unless its uri is lastBadHtml, in which
          // case the plain info is shown at once.
          if (hasNewHtml(item.uri)) {
            pendingItem = item;
            MetadataFetchTask.Listener trackInfoListener = new MetadataFetchTask.Listener() {
              @Override
              public void onMetadataLoaded(TrackMetadata metadata) {
                showTrackInfoDialog(item, metadata);
              }
            };
            MetadataFetchTask task = new MetadataFetchTask(trackInfoListener);
            pendingTask = task;
            task.execute(item.uri);
          } else {
            // Don't show any metadata separately, only the standard track info.
            showTrackInfoDialog(item, TrackMetadata.empty());
          }
        } else {
          String uri;
          pendingItem = item;

          // A file's tags fill the dialog; a file without a title tag shows the track's own title.
          TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
              // The fetch state is cleared at once; the dialog changes are posted to the
              // main-thread handler.
              pendingTask = null;
              pendingItem = null;
              handler.post(new Runnable() {
                @Override
                public void run() {
                  // The progress dialog is removed before the info dialog is shown, so both are
                  // never up together. A file without a title tag falls back to the item's title.
                  removeDialog(c_gettingInfoId);
                  trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(c_infoDialogId);
                }
              });
            }
          };

          // Asset tracks are opened from the app's assets; with a non-empty playlist key the path
          // becomes key/uri, e.g. key Audio450607/playlist_10 and uri a.mp3 give
          // Audio450607/playlist_10/a.mp3.
          if (item.isAsset()) {
            AssetInfoTask taskToRun;
            taskToRun = new AssetInfoTask(trackInfoListener);
            pendingTask = taskToRun;
            try {
              uri = item.uri;
              String folder = playlist != null ? playlist.key : null;
              if (folder != null && !"".equals(folder))
                uri = folder + '/' + uri;
              taskToRun.execute(getAssets().openFd(uri));
            } catch (IOException ex) {
              // If the asset cannot be opened, the dialog still appears with the item's plain info
              // and no tags.
              ex.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfoDialog(item, TrackMetadata.empty());
                  }
                });
              }
            }
          } else {
            // Any other non-live track has its tags read from the uri.
            StreamInfoTask taskToRun;
            taskToRun = new StreamInfoTask(trackInfoListener);
            pendingTask = taskToRun;
            uri = item.uri;
            taskToRun.execute(uri);
          }
        }
      } else {
        // Nothing to fetch, for example after recreation without a pending item, so the progress
        // dialog is dismissed on the next loop.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(c_gettingInfoId);
            }
          });
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case c_infoDialogId: {
        android.support.v7.app.AlertDialog.Builder builder;
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK and cancel both clear the flag, so a recreated screen does not reopen the dialog.
            showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setOnCancelListener(cancelListener);
        dialog = builder.create();
      }
      break;
      case c_gettingInfoId: {
        // Indeterminate progress shown while track info is fetched; onPrepareDialog starts the
        // fetch.
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling only acts when a fetch is still pending; the task is cancelled and its
            // item dropped, so a late result finds no pending item.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(c_gettingInfoId);
            }
          }
        });
      }
      break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();
    // Track info: the item becomes pendingItem and the progress dialog starts the fetch.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
          pendingItem = selectedItem;
          showDialog(c_gettingInfoId);
        }
      }
      return true;
    }

    switch (groupId) {
      // Groups 1 to 3 are reused as permission request codes. When system settings are writable
      // the storage-permission step runs at once; otherwise the user is first sent to the
      // write-settings screen.
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings())
            setRingtoneAfterPermission(1, position);
          else
            requestWriteSettingsPermission(1, position);
        }
        break;

      case 2:
        if (notificationSoundAllowed) {
          if (canWriteSettings())
            setRingtoneAfterPermission(2, position);
          else
            requestWriteSettingsPermission(2, position);
        }
        break;

      case 3:
        if (alarmSoundAllowed) {
          if (canWriteSettings())
            setRingtoneAfterPermission(3, position);
          else
            requestWriteSettingsPermission(3, position);
        }
        break;

      case 4:
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              // An item with no usable fields is shared as a listening_to line with the app name.
              String itemDescription = describeItem(selectedItem);
              if (itemDescription.length() == 0)
                itemDescription = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
            startActivity(intent);
        }
        break;

      case 11:
        // Download the track and play it when done.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            // Separate request codes keep the play intent and the nested load intent from matching
            // the same PendingIntent, since both target services and use flags 0.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = selectedItem.title;
            // Play request that the cache service fires when the download finishes. It carries the
            // track index, the playlist id, the manager prefix and a PendingIntent that reloads
            // the saved playlist.
            Intent playIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX", Audio450607_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", title);
            // Load intent for the same saved playlist file that loadPlaylist and savePlaylist use.
            Intent loadIntent = Audio450607_PlaylistManager.createLoadIntent(this, "Audio450607_playlist.json");
            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly; otherwise the DOWNLOAD action starts the
              // service with the uri, auto-play on, and the pending play intent.
              if (audioCacheService != null) {
                audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", selectedItem.uri);
                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Audio", "Play", "Audio450607");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        // Download the track without playing it.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          // Download only: live streams and items that are not downloadable are ignored without a
          // message.
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.downloadFile(selectedItem.uri);
            }
          }
        }
        break;

      // Cancelling needs a bound cache service; otherwise nothing happens.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null)
            audioCacheService.cancelDownload(selectedItem.uri);
        }
        break;

      // Both groups start the chosen track through the same path as a row click.
      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450607");
        break;

      // Pause acts only when the chosen row is the current track of the service's list and that
      // list isSameAs ours.
      case 16:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // Restart from the beginning: for the service's current track it seeks to 0 and clears the
      // stored progress; for any other track it clears only the stored progress, which needs the
      // cache service.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.updateProgress(playlist.getUri(position), 0);
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

      // Deletes the cached file, through the bound service when available and otherwise through a
      // DELETE intent.
      case 19:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", selectedItem.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCachedFile(selectedItem.uri);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Remembers the action and track, then asks for confirmation. OK opens the system write-settings
   * screen for this package and the answer returns to onActivityResult; any other button or a
   * cancel clears the pending pair.
   */
  private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
    DialogInterface.OnClickListener clickListener;
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // showConfirmDialog sends both buttons to this listener, so which tells OK from cancel.
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent;
            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
            startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
            break;

          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * Shuffle shows the accent tint and sequential the default tint; only sequential and unknown
   * modes reset the drawable.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton toggleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (toggleButton != null) {

      int indicatorColor;

      switch (shuffleMode) {
        case SEQUENTIAL:
          toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorColor = defaultTint;
          break;

        // Keeps the current drawable and only changes the tint.
        case SHUFFLE:
          indicatorColor = accentColor;
          break;

        default:
          toggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          toggleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
          return;
      }

      toggleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Both repeat modes use the accent tint; ONE_TRACK switches to the repeat-one icon, while OFF
   * and unknown modes use the plain icon with the default tint.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView toggleImageView = (ImageView) findViewById(R.id.indicator_repeat);

    if (toggleImageView != null) {

      int indicatorColor = defaultTint;
      int resId;
      switch (repeatMode) {
        case ALL_TRACKS:
          resId = R.drawable.ic_repeat_black_24dp;
          toggleImageView.setImageDrawable(getResources().getDrawable(resId));
          // This primary-color filter is replaced by the accent filter after the switch, so the
          // accent color is what remains.
          toggleImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicatorColor = accentColor;
          break;

        case ONE_TRACK:
          resId = R.drawable.ic_repeat_one_black_24dp;
          indicatorColor = accentColor;
          toggleImageView.setImageDrawable(getResources().getDrawable(resId));
          break;

        // Unknown modes fall through to the OFF look.
        default:
        case OFF:
          resId = R.drawable.ic_repeat_black_24dp;
          toggleImageView.setImageDrawable(getResources().getDrawable(resId));
          toggleImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      toggleImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Both indicators read the stored mode first, via getShuffleMode and getRepeatMode.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Share is pinned to the toolbar when allowed and removed otherwise. The refresh item is kept
   * only when expansion is possible, and a spinner requested before the menu existed is started
   * now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem item;

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      // Get the share menu item
      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is cleared when the item is removed, so showRefreshAction then only records
    // progressPending.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean created = super.onCreateOptionsMenu(inflater, menu, true);

    return created;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    SubMenu subMenu;
    RepeatMode repeatMode;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        // Any shuffle mode other than SEQUENTIAL checks the on entry.
        int menuItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = subMenu.findItem(menuItemId);
        if (item != null)
          item.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        repeatMode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;

          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;

          default:
          case OFF:
            menuItemId = R.id.repeat_mode_off;
            break;
        }

        item = subMenu.findItem(menuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share:
        {
          String itemDescription = "";
          // With a prepared service the now-playing text, plus the uri for a shareable item, is
          // shared; otherwise the playlist's current item is described. The no_track text itself
          // is never shared.
          if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0) {
              if (!title.equals(getString(R.string.no_track)))
                itemDescription = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isShareable()) {
              if (itemDescription.length() > 0)
                itemDescription += " ";
              itemDescription += audioItem.uri;
            }
          } else {
            // The playlist is only consulted when it has a current index; otherwise the app-name
            // fallback below applies.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
              itemDescription = describeItem(playlist.getCurrentItem());
            }
          }

          if (itemDescription.length() == 0)
            itemDescription = getString(R.string.listening_to, AppInfo.getAppName(Audio450607.this, stationId));

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
          startActivity(intent);

          handled = true;
        }
        break;

      // Only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // Shuffle entries work even without a playlist, because the mode is still stored in
      // preferences.
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;

      // Repeat entries need a loaded playlist; without one the item goes to the superclass.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, Audio450607.this, audioService.getClass()));
        }
        handled = true;
        break;

      // The scroll position is saved before the list is rebuilt, so refreshList can restore it
      // when the expansion arrives.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio450607");
        handled = true;
        break;
    }
    // Unhandled items, including the shuffle entries, go to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(View view) {
    if (view == null)
      return;

    int viewId = view.getId();

    if (viewId == R.id.play) {
      if (audioService != null) {
        // Play hands the service this list in any case and starts at the list's current index, or
        // 0 without a list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio450607.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450607");
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, Audio450607.this, audioService.getClass()));
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, Audio450607.this, audioService.getClass()));
      }
    } else if (viewId == R.id.prev) {
      // With the service on this list it is told to move; otherwise only the list's cursor moves
      // and the rows redraw, with no sound.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, Audio450607.this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.next) {
      // Same split as previous: the service moves when it holds this list, otherwise only the
      // local cursor advances.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, Audio450607.this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.indicator_shuffle) {
      ShuffleMode shuffleMode;
      int mode;

      // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
      shuffleMode = getShuffleMode();
      if (shuffleMode == ShuffleMode.SEQUENTIAL) {
        shuffleMode = ShuffleMode.SHUFFLE;
        mode = R.string.audio_shuffle_is_on;
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
        mode = R.string.audio_shuffle_is_off;
      }

      String title = getString(mode);

      setShuffleMode(shuffleMode, title);
    } else if (viewId == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
      RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * One Toast instance is reused, so each new message replaces the text of the previous one; empty
   * text shows nothing.
   */
  private void showToast(String toastText) {
    if (toastText != null && toastText.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(Audio450607.this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /**
   * Sets the mode on the screen's list and the service's list and shuffles both, skipping the
   * second shuffle when the orders already match. The mode is then stored under PLAYLIST_MODE,
   * which getShuffleMode reads first.
   */
  private void setShuffleMode(ShuffleMode aShuffleMode, String text) {
    if (playlist != null) {
      // Switching to SEQUENTIAL only changes the mode; no reordering is done here.
      playlist.shuffleMode = aShuffleMode;
      if (aShuffleMode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = aShuffleMode;
      if (aShuffleMode == ShuffleMode.SHUFFLE) {
        // If the playlists have the same order, as the same object does, then we just did the
        // shuffle, so we won't do it again.
        boolean shuffleServicePlaylist = true;
        if (playlist != null)
          shuffleServicePlaylist = !servicePlaylist.hasSameOrder(playlist);
        if (shuffleServicePlaylist)
          servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(aShuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        // commit writes synchronously, so the next getShuffleMode call already sees the new value.
        prefsEditor.putString("PLAYLIST_MODE", aShuffleMode.name());
        prefsEditor.commit();
      }
    }

    if (text != null && text.length() > 0)
      showToast(text);
  }

  /**
   * The service is updated through its setter and the screen's list directly. The mode is stored
   * under REPEAT_MODE, which getRepeatMode reads before either list.
   */
  private void setRepeatMode(RepeatMode aRepeatMode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(aRepeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = aRepeatMode;
    }

    updateRepeatIndicator(aRepeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", aRepeatMode.name());
        prefsEditor.commit();
      }
    }

    if (text != null && text.length() > 0)
      showToast(text);
  }

  private boolean isPlayingPlaylist() {
    // Every service-facing action on this screen is gated by this check, which needs a bound
    // service, a loaded list and an isSameAs match.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Sets the list's current index, then does anything more only when the adapter has an item at
   * that index and a player service is known. It hands the service this list, starts the PLAY
   * action for the index, and binds with the same intent when not connected.
   */
  private void playTrack(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    // The adapter is created in refreshList; the item is read from it, not from the playlist.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, Audio450607.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", index);

        startService(intent);

        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;

        // When the connection flag is down, binding with the play intent reconnects, and
        // onServiceConnected then refreshes the controls.
        if (!serviceConnected) {
          serviceBindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlayerState();
        }
      }
    }
  }

  // Hands the given playlist to the service, carrying over the current track if it is the same playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkIntegrity();
        // Both callers assign the playlist field to newPlaylist first, so here the field and the
        // argument are the same playlist. If the service's list does not match it and is not
        // isSameAs it either, the service keeps its own playlist untouched.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          // The service's index is used only if it still points at the service's current item;
          // otherwise that item is searched in the new list, first as an item and then by uri. For
          // example, a current item whose uri sits at row 3 of the new list gives index 3.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The service's state is copied onto the list so saveListPosition can store it.
        newPlaylist.playerState = audioService.getState();
      }
      // Runs even when the early return above was not taken and nothing matched. The service
      // always ends up holding newPlaylist here, with startPosition reset to 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Inflated view of the info dialog, read again for its scroll offset in onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * True while the info dialog is up; saved in the instance state and cleared by its OK and cancel
   * handlers.
   */
  boolean showingTrackInfo;

  /**
   * Last live-stream uri whose metadata fetch returned nothing; hasNewHtml skips fetching it
   * again, and it is saved across recreation.
   */
  volatile String lastBadHtml;

  /**
   * Clears the pending fetch, then posts the dialog swap to the main-thread handler, so callers on
   * any thread get the same result.
   */
  private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(c_gettingInfoId);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(c_infoDialogId);
          // A live stream without metadata is remembered, so the next info request shows the plain
          // dialog without fetching.
          if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()))
            lastBadHtml = item.uri;
        }
      });
    }
  }

  private Toast toast = null;

  /**
   * Stops only when the time view is cached, and leaves it visible so blinking cannot end in the
   * hidden phase.
   */
  void stopBlinking() {
    if (titleBlinker != null) {
      if (currentTimeView != null) {
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void startBlinking() {
    if (titleBlinker != null)
      titleBlinker.start();
  }

  /**
   * Created with the activity on the main thread, so posted runnables run there.
   */
  private final Handler handler = new Handler();

  /**
   * Each tick flips the current-time view between visible and invisible; the tick interval belongs
   * to BlinkTimer.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (titleBlinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  /**
   * Rebuilds the controls from the service. They are enabled only when the service holds this
   * list; otherwise the seek bar is disabled and zeroed, the times read 0:00 and the title shows
   * no_track.
   */
  private void refreshPlayerState() {
    // The seek bar is looked up again on each call because onStop drops the reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          // Maximum and progress both come from the service, so they share its units.
          seekBar.setMax(audioService.getDuration());

          // The service's text replaces the title only when none is set or it shows no_track, so
          // error and stream text stay.
          if (trackTitleView == null || statusText == null)
            setTrackTitle(audioService.getNowPlayingText());
          else if (statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

          int currentTime = audioService.getPosition();
          String timeText;
          // A position of -1 from the service shows 0:00 with the seek bar at the start.
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            timeText = TimeFormatter.format(currentTime);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTime(timeText);

          int totalTime = audioService.getDuration();
          if (totalTime != -1)
            timeText = TimeFormatter.format(totalTime);
          else
            timeText = "0:00";

          setTotalTime(timeText);

          // Starts the once-a-second progressUpdater loop, which stops itself when playback stops.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        } else {
          seekBar.setProgress(0);
        }

        // Only user drags seek; setProgress calls from broadcasts and the updater report fromUser
        // false and change nothing here.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            if (b && audioService != null) {
              if (isPlayingPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Reached without a service or when the service holds another list.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  private void resetSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  @Override
  public final void onItemClick(final int position) {
    if (position < 0)
      return;

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio450607");
  }

  /**
   * External storage must be mounted before a ringtone file can be written.
   */
  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Stores the first fully visible row, or 0 when none is, in this activity's private preferences,
   * together with the list's player state and current track.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      int positionToRestore = 0;
      if (visibleItem != RecyclerView.NO_POSITION) {
        positionToRestore = visibleItem;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", positionToRestore);
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * Scrolls to the stored row, or 0 by default; refreshList calls it after setting the adapter.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int positionToRestore = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(positionToRestore);
    }
  }

  /**
   * Storage-permission step of setting a sound. With permission granted it applies the sound at
   * once for codes 1 to 3 (ringtone, notification, alarm) and clears the pending pair; otherwise
   * it shows a rationale or requests the permission, and onRequestPermissionsResult finishes the
   * job.
   */
  private void setRingtoneAfterPermission(int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        DialogInterface.OnClickListener clickListener;
        clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is read when OK is clicked, so it is the one stored above.
                ActivityCompat.requestPermissions(Audio450607.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;

              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);

      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {

      // Request codes map one to one onto RingtoneManager types; other codes do nothing.
      switch (requestCode) {
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Cleared for every code, including those passed to the superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * -1 means no sound action is waiting for a permission.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Both buttons go to the one listener, which tells them apart by which; dismissing by back goes
   * to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder;
    builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Every second while playing it copies the service position into the seek bar and the time text.
   * It stops when the service is gone, the seek bar was dropped in onStop, or playback has
   * stopped.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // A null service ends the loop without rescheduling.
      if (audioService == null)
        return;
      if (seekBar != null) {
        final int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Private preference file for the shuffle and repeat modes, separate from the per-activity file
   * used for the list position.
   */
  private SharedPreferences getPrefs() {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", 0);
    return prefs;
  }

  /**
   * The stored preference wins. Because readShufflePref defaults to SEQUENTIAL, the playlist and
   * service fallbacks are used only when no preference object is available.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;

    shuffleMode = readShufflePref();
    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Same order as getShuffleMode: the stored value first, defaulting to OFF, then the playlist,
   * the service, and finally OFF.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;

    repeatMode = readRepeatPref();
    if (repeatMode == null) {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = RepeatMode.OFF;
    }

    return repeatMode;
  }

  /**
   * A stored name that is not a ShuffleMode constant makes valueOf throw.
   */
  private ShuffleMode readShufflePref() {
    ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(modeName);
    }

    return shuffleMode;
  }

  private RepeatMode readRepeatPref() {
    RepeatMode repeatMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(modeName);
    }

    return repeatMode;
  }

  /**
   * Creates the adapter on first use, with this activity as both click and context-menu listener,
   * or points the existing adapter at the current list. It then restores the scroll position and
   * consumes any auto-play request.
   */
  private void refreshList() {
    if (recyclerView == null)
      return;

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      // The adapter gets the row layout for this screen.
      adapter = new PlaylistAdapter(this, Audio450607.this, Audio450607.this, playlist, R.layout.audio_list_row_audio450607);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
      if (playlistAdapter != null)
        playlistAdapter.setPlaylist(playlist);
    }

    // Restored after the adapter has rows, so the stored position can be reached.
    restoreListPosition();

    if (playlist != null && audioService != null) {
      // autoPlayTrack is cleared even when playback is not started, so a later refresh does not
      // replay it.
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        // Playback is started only if the service is stopped, or is paused on a different
        // list. A service already playing this list is left alone.
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending)
          return;
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Asks the manager to load the saved playlist file with the given maximum age in milliseconds;
   * it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeInMilliseconds) {
    Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.action.LOAD", null, this, Audio450607_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450607_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

    startService(intent);
  }

  /**
   * Publishes an empty list under the same key as the one onCreate builds and asks the manager to
   * fill it from the four resource arrays. The manager saves it afterwards and replies with
   * PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio450607_PlaylistManager.class);
    int playlistId = 10;
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio450607" + "/" + "playlist_" + playlistId;
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The list is placed in the static slot before the service starts, so the manager finds it
    // when it runs.
    Audio450607_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450607_track_files);
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450607_track_titles);
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450607_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450607_track_types);
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450607_playlist.json");
    // Saving after expanding is why the EXPANDED handler does not call savePlaylist.
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * -1 asks for the toolbar theme's text color as accent; without that theme attribute the
   * previous accent stays. The default tint is then the theme's secondary color for that accent,
   * or the accent itself without a theme.
   */
  private void applyToolbarColors(int accentColor) {
    if (accentColor == -1) {
      // Fall back to the primary color of the toolbar theme.
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        this.accentColor = accentColor;
      }
    } else {
      this.accentColor = accentColor;
    }
    // The indicators use the default tint and every other control the accent.
    defaultTint = this.accentColor;

    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      defaultTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
    }

    ImageView imageView;

    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

    TextView textView;
    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(this.accentColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(this.accentColor);

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(this.accentColor);
  }

  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Per-screen feature switches: sharing on, ringtone, notification and alarm entries off.
   */
  private boolean shareMenuVisible = true;
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;

  private boolean titleBlinkOn = false;

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, contentAdLayout);
  }

  /**
   * Inflates the controls, wires their click listeners, sets up the list, restores the saved
   * dialog and status fields, then either builds the playlist now or leaves it to the manager.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio450607_activity_title);

    ViewStub viewStub;

    viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated controls keep the ids from their own layout.
      viewStub.setInflatedId(-1);
      View inflatedView = viewStub.inflate();
      if (inflatedView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton indicator;

    indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      indicator.setOnClickListener(this);
    }

    indicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      indicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean trackInfoWasShown = false;
    // Restores the info dialog texts, the status text and the refresh-spinner flags.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pendingItem means a fetch was running when the screen was destroyed.
      trackInfoWasShown = pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Index of a track to play once both the playlist and the service are ready; -1 means none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is already loading or expanding, for example after recreation, no new load
    // starts; its broadcast supplies the list.
    boolean expanding = Audio450607_PlaylistManager.isLoadingOrExpanding(this);
    if (!expanding) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio450607_track_types, R.array.Audio450607_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Maximum age 0 while the info dialog is up or its fetch is pending, otherwise 24 hours,
        // which is 86,400,000 ms.
        long maxAgeInMilliseconds = showingTrackInfo || trackInfoWasShown ? 0 : 24L * 60L * 60L * 1000L;
        loadPlaylist(maxAgeInMilliseconds);
      } else {
        // Not expandable, so just load the playlist in the main thread here and now!
        int playlistId = 10;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio450607" + "/" + "playlist_" + playlistId;
        expander = expander.fromResources(this, R.array.Audio450607_track_files, R.array.Audio450607_track_titles, R.array.Audio450607_track_descriptions, R.array.Audio450607_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      // Only a fresh start recomputes these; after recreation the saved values stand.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio450607_track_types, R.array.Audio450607_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio450607_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, contentAdLayout);

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display defaultDisplay = windowManager.getDefaultDisplay();
    if (defaultDisplay != null) {
      lastRotation = defaultDisplay.getRotation();
    }

    // -1 derives the accent from the toolbar theme until the swatch arrives in
    // onToolbarSwatchReady.
    applyToolbarColors(-1);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is up; otherwise the last known value
    // is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private boolean needRefreshAction;
  private boolean progressPending;

  /**
   * Before the options menu exists only progressPending is set, and onCreateOptionsMenu starts the
   * spinner later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Clearing progressPending stops a later menu creation from starting the spinner again.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    progressPending = false;
  }

  @Override
  public void onStart() {
    super.onStart();

    playMode = PodcastPreferences.getPlayerType(this);

    // The request flag stops a second bind while the first is still connecting; onStop resets both
    // flags.
    if (!serviceConnected && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent bindIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, Audio450607.this, AudioService.class);
      bindIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      // Records whether binding was accepted, so onStop unbinds only a real binding.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Null checks keep each receiver registered at most once between onStart and onStop.
    if (audioServiceReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
      iFilter.addAction("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.mivorio.dev710560.app877001.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
      iFilter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iFilter.addAction("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilter.addAction("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilter.addAction("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilter.addAction("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
    }

    // Runs before the player connects, so the controls start in their disabled state.
    refreshPlayerState();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Audio450607_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24L * 60L * 60L * 1000L);
      }
    }
  }

  /**
   * Publishes the current list in the static slot, then asks the manager to write it to the
   * playlist file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager.action.SAVE", null, this, Audio450607_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450607_playlist.json");

    // Must precede startService, because the manager reads the list from this slot.
    Audio450607_PlaylistManager.setLoadedPlaylist(playlist);

    startService(intent);
  }

  @Override
  public void onPause() {
    super.onPause();

    saveListPosition();

    configChanging = false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStop() {
    super.onStop();

    // No save while the manager is saving or expanding, so two writes do not overlap.
    if (playlistExpandable) {
      if (!Audio450607_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

    // Cancelling lets the background loop stop between items.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // onServiceConnected starts the blink again after onStart binds.
    stopBlinking();

    // Unbinds after any bind request or connection. Both flags are reset, so onStart binds again.
    if (serviceConnected || serviceBindRequested) {
      unbindService(playerConnection);
      serviceConnected = false;
      serviceBindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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

    // The cached title view and seek bar are dropped so later lookups find fresh views.
    trackTitleView = null;

    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(toolbarColor);
    }
    applyToolbarColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Set while the activity is being kept across a configuration change, and cleared again in
   * onPause.
   */
  private boolean configChanging;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio450607_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Kept apart from the permission request codes 1 to 3 used for the sound actions.
   */
  private final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

  // Settings can always be written before Android 6.0.
  private boolean canWriteSettings() {
    boolean permission = true;
    if (Build.VERSION.SDK_INT >= 23)
      permission = Settings.System.canWrite(this);
    return permission;
  }

  /**
   * Only PHONE_TYPE_NONE counts as no telephony; a device without a TelephonyManager is treated as
   * having one.
   */
  private boolean hasTelephony() {
    TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Dialog ids handled by onCreateDialog and onPrepareDialog; other ids go to the superclass.
   */
  static final int c_infoDialogId = 2;
  static final int c_gettingInfoId = 3;

  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    audioService = null;
    super.onDestroy();
  }

  // Brings the cache state of each playlist item in line with the files and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by the caller before execute and read from the background thread.
     */
    Audio450607 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object changed) {
      if (!this.isCancelled() && ((Boolean) changed).booleanValue() && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      AudioItem audioItem;
      AudioItem currentItem;
      boolean sameList;
      boolean itemChanged;

      itemChanged = false;

      Playlist currentPlaylist = activity.playlist;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // Queued downloads start only while online.
        boolean shouldStream = NetworkState.isOnline();
        if (activity.audioService != null) {
          int itemCount;
          sameList = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, the empty item matches no row, so every row
          // counts as not current.
          currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

          itemCount = currentPlaylist.size();
          for (int c = 0; c < itemCount && !isCancelled(); c++) {
            audioItem = currentPlaylist.getItem(c);
            if (audioItem != null) {
              String key = audioItem.uri;
              boolean itemIsCurrent = audioItem.matches(currentItem);
              // The fixes below apply only to items that already have a cache entry.
              if (activity.audioCacheService.hasEntry(key)) {
                CacheItem item = activity.audioCacheService.getItem(key);
                if (item.cached) {
                  // An entry that claims a file loses it unless the file really exists.
                  if (!activity.isFileCached(key)) {
                    activity.audioCacheService.setDownloaded(key, false);
                    itemChanged = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.isFileCached(key)) {
                    activity.audioCacheService.setDownloaded(key, true);
                  } else {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                  itemChanged = true;
                }
                CacheItem.CacheState state = item.state;
                if (shouldStream && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    activity.audioCacheService.downloadFile(audioItem.uri);
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !itemIsCurrent)) {
                  // Only the player's current track on this list may stay PLAYING or STREAMING.
                  activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                  itemChanged = true;
                }
              }
              // Runs even without a cache entry, so the current track always gets its state from
              // the player.
              if (sameList && itemIsCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                  else
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                  itemChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                  itemChanged = true;
                }
              }
            }
          }
        } else {
          // Without a player service only the cached-file checks run; no states change for
          // playback.
          int itemCount;
          itemCount = currentPlaylist.size();
          for (int c = 0; c < itemCount && !isCancelled(); c++) {
            audioItem = currentPlaylist.getItem(c);
            if (audioItem != null) {
              String key = audioItem.uri;
              if (activity.audioCacheService.hasEntry(key)) {
                CacheItem item = activity.audioCacheService.getItem(key);
                // Unchanged items skip ahead through continue, so only real changes set
                // itemChanged.
                if (item.cached) {
                  if (activity.isFileCached(key))
                    continue;
                  activity.audioCacheService.setDownloaded(key, false);
                } else {
                  if (item.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (activity.isFileCached(key)) {
                    activity.audioCacheService.setDownloaded(key, true);
                  } else {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                }
                itemChanged = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return itemChanged;
    }
  }
}
