/*
 * Shows one playlist in a RecyclerView and lets the user play, pause, skip, seek, shuffle, repeat,
 * share, download and inspect its tracks. The playlist is built directly from resource arrays, or,
 * when those arrays describe an expandable list, it is loaded or expanded by
 * Audio450633_PlaylistManager through start-service intents whose results come back as local
 * broadcasts. onStart binds AudioService and AudioCacheService and registers three receivers.
 * onStop saves the playlist, cancels CacheSyncTask, unbinds and unregisters, in that order, and
 * audioService and audioCacheService stay null until their connections arrive, so most methods
 * test them first. Shuffle and repeat modes are stored in shared preferences and copied onto both
 * this screen's playlist and the service's, while the list scroll position is stored in the
 * activity's own preferences on every pause.
 */
package com.mivorio.dev710560.app877001;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Screen for the Audio450633 playlist. It drives the shared AudioService through start-service
 * intents and mirrors its broadcasts in the seek bar, title and play/pause buttons. Playback
 * broadcasts affect this screen only while the service's playlist isSameAs this screen's
 * playlist.
 */
public class Audio450633
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Handles the actions in the filter built in onStart. A TRACK_CHANGED intent matches none of the
   * branches below and changes nothing; every other action updates the bottom controls.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Drops every action while the service holds another playlist or either side is missing, so
      // playback of a different list never moves this seek bar or title.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
        intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
        // PlaybackState.valueOf throws when the STATE extra is missing or is not the exact name of
        // a constant, so the service has to send constant names.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
          // Preparing: the title comes from the service's now-playing text, and the pause button
          // is shown although nothing plays yet. The time is reset to 0:00 so the previous track's
          // position does not linger.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped: a real title is blanked, but a title that already reads the no_track string
          // is kept.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlink();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          // Playing: refreshPlaybackUi re-reads duration and position and restarts
          // progressUpdater, which stops posting itself once playback is no longer running.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          // Paused: the play button returns, and the current-time text blinks through titleBlinker
          // until another state calls stopBlink.
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        // Every state change rebinds all rows so the list is redrawn against the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra reads as 0, which puts the bar and the time text back to the
          // start.
          int seekPos = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        }
        return;
      }
      if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
        // Non-empty text becomes the title unless the service is stopped and a real title is
        // already displayed, in which case the title is blanked. Null or empty text shows the
        // no_track string instead. Example: the service is Stopped, the title shows a track name
        // and non-empty text arrives, so the title becomes empty.
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
        }
        else
        {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
        return;
      }
      // Only ERROR reaches this block; a null message leaves the current title unchanged.
      if (!"com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Receives the results of the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
   * and savePlaylist send. The new playlist is not in the intent; it is read back from
   * Audio450633_PlaylistManager.getCurrentPlaylist.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // samePlaylist is computed before playlist is replaced, so it compares the service against
        // the old list. It is false without a service. It is true when the service has no playlist
        // at all, which lets the block below hand the new list to an idle service.
        boolean samePlaylist = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          samePlaylist = false;
        }
        // Modes are captured before the swap so the incoming list takes the ones the user picked.
        // currentShuffleMode and currentRepeatMode read preferences first, so p's own modes are
        // overwritten.
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        // A null holder means there is nothing to apply, and the UI and the service are left as
        // they were.
        Playlist p = Audio450633_PlaylistManager.getCurrentPlaylist();
        if (p != null)
        {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncAudioService carries the current track index over before refreshList gives the
          // list to the adapter, and savePlaylist then writes the list back with the user's modes.
          syncAudioService(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          // When the service held the old list, or none, it is switched to the new instance with
          // startPosition reset to 0.
          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          // Rebuilds the seek bar and title from the service, and resumes blinking when the
          // service is paused on this list, since refreshPlaybackUi never starts the blink itself.
          refreshPlaybackUi();
          if ((audioService != null) && (isPlayingThisPlaylist())
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When the load produced no playlist, expansion from the resource arrays is requested
        // instead; its outcome arrives as PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same hand-over as PLAYLIST_LOADED, but nothing is saved here because the EXPAND request
        // already asks the manager to save after expanding, and the seek bar is not refreshed.
        boolean samePlaylist = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          samePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist p = Audio450633_PlaylistManager.getCurrentPlaylist();
        if (p != null)
        {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncAudioService(playlist);
          refreshList();
          updateModeIndicators();
          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Runs even when getCurrentPlaylist is null, so the refresh spinner is collapsed after
        // every expansion result.
        hideRefreshAction();
        return;
      }
      // Only ERROR reaches this block; PLAYLIST_SAVED needs no UI change. PlaylistStatus.valueOf
      // throws for a status string that names no constant.
      if (!"com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
            // Only a failed expansion hides the refresh spinner that expandPlaylist showed; other
            // statuses leave the UI as it is.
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

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reconciles the cache service's entries for every item of this screen's playlist with the files
   * on disk and, when a playback service is bound, with its playback state. It is created and
   * started in cacheConnection.onServiceConnected and cancelled in onStop. doInBackground returns
   * whether any entry changed so onPostExecute knows whether to redraw the list.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Must be set before execute(), because doInBackground dereferences it on the worker thread
     * without a null check.
     */
    Audio450633 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Both references are read once on the worker thread, so a later reassignment on the main
      // thread does not affect this pass.
      Playlist currentPlaylist = activity.playlist;
      AudioService currentService = activity.audioService;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        // The network flag is read once, so the whole pass works from one snapshot even if
        // connectivity changes during the loop.
        boolean online = NetworkState.isOnline();
        if (currentService != null)
        {
          // isCurrent is only consulted together with haveSelPlaylist, so when the service plays
          // another list the AudioItem.empty() placeholder never marks a row current.
          boolean haveSelPlaylist = currentPlaylist.isSameAs(currentService.getPlaylist());
          AudioItem currentItem = haveSelPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          // isCancelled is checked before every item, so cancel(true) from onStop ends the pass
          // between items.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = currentPlaylist.getItem(i);
            // Null items have no uri and are skipped.
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isCurrent = item.matches(currentItem);
            if (activity.audioCacheService.hasEntry(uri))
            {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              // A cached entry is marked not downloaded only when its file is gone.
              // A cached entry whose file exists is left untouched and does not count as a
              // change.
              if (cacheItem.cached)
              {
                if (!activity.isCachedFilePresent(uri))
                {
                  activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // A downloaded entry that is not cached is marked downloaded again when its file exists
                // and reset to NONE otherwise. Either way it counts as a change.
                if (activity.isCachedFilePresent(uri)) {
                  activity.audioCacheService.setDownloaded(uri, true);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued entries are started only while online and only for downloadable, non-live
              // items; any other queued entry is not started here.
              if (online && (state == CacheItem.CacheState.QUEUED))
              {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              }
              else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                  && ((!haveSelPlaylist) || (!isCurrent)))
              {
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The service's current item gets its live state. Example: playing and streaming gives
            // STREAMING, playing a file gives PLAYING, and paused gives PAUSED. When the service
            // is neither playing nor paused, continue leaves the entry and the changed flag as
            // they were.
            if (haveSelPlaylist && isCurrent)
            {
              CacheItem.CacheState newState;
              if (currentService.isPlaying())
              {
                if (currentService.isStreaming()) {
                  newState = CacheItem.CacheState.STREAMING;
                } else {
                  newState = CacheItem.CacheState.PLAYING;
                }
              }
              else
              {
                if (!currentService.isPaused()) {
                  continue;
                }
                newState = CacheItem.CacheState.PAUSED;
              }
              activity.audioCacheService.setStatus(uri, newState);
              changed = true;
            }
          }
        }
        else
        {
          // Without a bound playback service only file presence is checked, by the same rules as
          // the branch above, and no playback state is written.
          int count = currentPlaylist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = currentPlaylist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (activity.audioCacheService.hasEntry(uri))
            {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              // Each continue skips the changed flag when nothing was written: a cached entry
              // whose file exists, or an uncached entry that is not DOWNLOADED.
              if (cacheItem.cached)
              {
                if (activity.isCachedFilePresent(uri)) {
                  continue;
                }
                activity.audioCacheService.setDownloaded(uri, false);
              }
              else
              {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (activity.isCachedFilePresent(uri)) {
                  activity.audioCacheService.setDownloaded(uri, true);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      // Autoboxed to Boolean, which onPostExecute casts back.
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Rows are rebound only when the pass wrote something and the list view still exists.
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private static boolean verbose = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Bound playback service, set in playbackConnection and cleared only in onDestroy; it is null
   * before the first connection, so nearly every use is guarded.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True once bindService returned true in onStart or the connection arrived; onStop unbinds
   * cacheConnection only when it is set.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Content of the track info dialog (id 2), kept in fields so onSaveInstanceState can store it
   * and onPrepareDialog can refill the dialog after the activity is recreated.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details the progress dialog (id 3) is fetching. It is set before showDialog(3) and
   * cleared when the fetch ends, fails or is cancelled. A non-null value restored in onCreate
   * makes the playlist load use a maximum age of 0.
   */
  AudioItem gettingTrackInfo;
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose metadata came back empty. isNewHtml compares against it so
   * that stream is not fetched again, and it is saved across recreation.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a list that the playlist manager must expand; it
   * decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshAction ran before the refresh menu item existed. onCreateOptionsMenu
   * expands the item then, and hideRefreshAction clears the flag.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; it is set for expandable lists and saved across
   * recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is on screen; cleared by its OK and cancel listeners and saved in
   * the instance state.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows. It may be replaced by a new instance from the playlist manager, or
   * by the service's own instance when both are the same list, so a saved reference to it can go
   * stale.
   */
  private Playlist playlist;
  private PlaylistCacheMonitor cacheSession;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Passed to AppInfo.getAppName when a share text falls back to the app name.
   */
  int defaultTitleIndex = -1;
  /**
   * A sound request waiting on a permission. pendingRequestCode holds the context menu group 1, 2
   * or 3, and pendingRequestType holds the track position, not a sound type. -1 in both means
   * nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int activeColor = -536870913;
  /**
   * serviceBindRequested is set as soon as bindService is called, before the connection arrives,
   * so onStop still unbinds a pending bind and onStart does not bind twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Decide which sound and share entries onCreateContextMenu adds and whether
   * onContextItemSelected acts on them.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  /**
   * Visibility that titleBlinker applies on its next tick; it is flipped after every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so posted runnables run on the
   * UI thread; background task callbacks use it to touch views and dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
   * once, by onServiceConnected or refreshList, whichever first finds both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;

  /**
   * On connection it adopts the service's playlist or gives the service this one, redraws the
   * controls and starts any track the launching intent asked for.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlink();
      }
      // When the service already holds a non-empty copy of this list, that instance replaces
      // playlist so both share one current index. A service with no list or an empty list gets
      // this screen's list. A different non-empty list in the service is left alone.
      if ((playlist != null) && (audioService != null))
      {
        Playlist p = audioService.getPlaylist();
        if ((p != null) && (p.size() != 0))
        {
          if (playlist.isSameAs(p))
          {
            playlist = p;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(p);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // A track from the launching intent takes precedence over a pending autoplay of track 0.
        // Both require a playlist, and start only when the service is stopped or paused on another
        // list.
        boolean canPlay = (audioService.isStopped())
            || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())));
        // Example: the service is paused on another non-empty list and the intent asked for track
        // 4, so canPlay is true and playTrack(4) replaces that list. Paused on this list, canPlay
        // is false and the request is dropped. Either way autoPlayTrack is reset to -1.
        if (autoPlayTrack >= 0)
        {
          if (canPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (canPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
      // Runs even without a playlist, so the indicators show the stored modes once the service
      // connects.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Opens the shared cache file, folds the per-screen file Audio450633_cache.dat into it, and only
   * then starts CacheSyncTask, because the task reads the entries these two calls set up.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.openFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio450633_cache.dat");

      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio450633.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheSession = null;
    }
  };

  /**
   * Blinks the current-time text while paused. Each tick shows or hides timeCurrentView according
   * to blinkVisible and then flips the flag, so the text alternates on successive ticks. It does
   * nothing until setCurrentTimeText has looked the view up.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        TextView textView = timeCurrentView;
        int visibility;
        if (blinkVisible) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        textView.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it plays. Each run copies the position into the bar and
   * time text and posts itself again 1000 ms later only if the service is still playing. The chain
   * ends when playback stops, when audioService is null, or when onStop has cleared seekBar.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null) {
        if (seekBar != null)
        {
          int current = audioService.getPosition();
          // When getPosition returns -1, that value goes to setProgress, where the bar clamps it
          // to its minimum, and the time text reads 0:00.
          if (current != -1)
          {
            seekBar.setProgress(current);
            setCurrentTimeText(TimeFormatter.format(current));
          }
          else
          {
            seekBar.setProgress(current);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio450633.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Inflates the controls and the list, restores saved dialog and refresh state, then gets the
   * playlist. Arrays that are not expandable give a list straight away; expandable ones trigger a
   * LOAD request answered by broadcast. Binding to the services waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio450633_activity_title);

    // Setting the inflated id to NO_ID keeps the inflated layout root's own id instead of
    // replacing it; a null inflate result hides the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    // setHasFixedSize lets the RecyclerView skip re-measuring itself when the adapter contents
    // change.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // someTrackInfoInProgress is true when the info dialog was open or a fetch was under way at
    // save time; either case forces the playlist load below to use a maximum age of 0.
    boolean someTrackInfoInProgress;
    if (savedInstanceState != null)
    {
      someTrackInfoInProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = someTrackInfoInProgress;
      // These keys must match the ones written in onSaveInstanceState exactly, including
      // LastBad7Html.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
      if (gettingTrackInfo != null) {
        someTrackInfoInProgress = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      someTrackInfoInProgress = false;
    }
    Intent intent = getIntent();

    if (intent != null)
    {
      // -1 when the extra is absent, which means no autoplay.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the playlist manager is already loading, no second request is made; only the flags and
    // the spinner are set up here.
    if (!Audio450633_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio450633_track_types, R.array.Audio450633_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;

        // 86,400,000 ms is 24 hours; the manager receives it as MAX_AGE_MILLISECS with the LOAD
        // request.
        long maxAgeMillis = 86400000L;
        if ((showingTrackInfo) || (someTrackInfoInProgress)) {
          maxAgeMillis = 0L;
        }
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // A fixed list is built synchronously from the four resource arrays with the stored modes
        // and shown at once, with no manager round trip.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio450633/playlist_29";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio450633_track_files, R.array.Audio450633_track_titles, R.array.Audio450633_track_descriptions, R.array.Audio450633_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = currentShuffleMode();
        resourceBuilder.repeatMode = currentRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();

        refreshList();
      }
    }
    else
    {
      // On recreation the flags came from the saved bundle, so they are recomputed only on a fresh
      // start.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio450633_track_types, R.array.Audio450633_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Shows the spinner again when an expansion started earlier is still running.
      if (Audio450633_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adLayout);

    Display dpy = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (dpy != null) {
      displayRotation = dpy.getRotation();
    }
    // -1 makes applyToolbarTheme take its colors from the toolbar theme; onToolbarSwatchReady may
    // apply a text color later.
    applyToolbarTheme(-1);
  }

  /**
   * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
   * cache pass, unbinds both services and unregisters the receivers.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio450633_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBindRequested)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping these views makes setTrackTitle and refreshPlaybackUi look them up again, and ends
    // the progressUpdater chain, which stops when seekBar is null.
    trackTitleView = null;
    seekBar = null;
    // Also clears startProgressWhenReady, so a recreated menu starts without the spinner.
    hideRefreshAction();
  }

  /**
   * Coming back from the background, an expandable list is refreshed according to the manager's
   * status. EXPANDED starts a fresh expansion, and SAVED starts a load with a 24-hour maximum age.
   * Other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdLoader.reset();
      PlaylistStatus status = Audio450633_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Binds the playback service with the START action, binds the cache service and registers the
   * three receivers, each only if not done already. It then draws the controls from whatever
   * audioService currently holds.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBindRequested))
    {
      serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // bindService's return value is stored, so a failed bind is retried on the next onStart.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter actions = new IntentFilter("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
      actions.addAction("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED");
      actions.addAction("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED");
      actions.addAction("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED");
      actions.addAction("com.mivorio.dev710560.app877001.broadcast.ERROR");
      actions.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, actions);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter actions = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
      actions.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
      actions.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, actions);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter actions = new IntentFilter("com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.broadcast.PLAYLIST_LOADED");
      actions.addAction("com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      actions.addAction("com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.broadcast.PLAYLIST_SAVED");
      actions.addAction("com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      actions.addAction("com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.broadcast.ERROR");
      actions.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, actions);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Stores the scroll position on every pause so restoreListPosition can return to it when the
   * list is rebuilt.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Cancels a running info fetch, drops the service reference and stops the blinker before the
   * base class tears down.
   */
  @Override
  public void onDestroy()
  {
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
    super.onDestroy();
  }

  /**
   * Saves the dialog content and refresh flags that onCreate reads back. The scroll offset is
   * written only while the info dialog is showing; otherwise the key is absent and onCreate reads
   * 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Dialog 3 is the progress dialog and starts the fetch for gettingTrackInfo; dialog 2 is the
   * info dialog and is filled from the trackInfo fields. A fetch ends by posting to handler, which
   * removes dialog 3 and, on success, shows dialog 2.
   */
  @Override
  protected void onPrepareDialog(int dialogID, Dialog dialog)
  {
    super.onPrepareDialog(dialogID, dialog);
    switch (dialogID)
    {
      case 3:
        final AudioItem item = gettingTrackInfo;
        if (item != null)
        {
          // Live streams get server metadata instead of file tags. A stream whose last fetch
          // returned nothing (lastBadHtml) is shown at once with empty metadata.
          if (item.type.isLiveStream())
          {
            if (isNewHtml(item.uri))
            {
              gettingTrackInfo = item;
              MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
              {
                @Override
                public void onMetadataLoaded(TrackMetadata metadata)
                {
                  showTrackInfo(item, metadata);
                }
              };
              // Keeping the task in infoTask lets the progress dialog's cancel listener and
              // onDestroy cancel it.
              MetadataFetchTask task = new MetadataFetchTask(listener);
              infoTask = task;
              task.execute(new String[] { item.uri });
              return;
            }
            showTrackInfo(item, TrackMetadata.empty());
            return;
          }
          gettingTrackInfo = item;
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
          {
            @Override
            public void onTrackInfoReady(final String title, final String album, final String artist, final String year)
            {
              // The file's artist, album and year go into the dialog; title and description
              // come from the item.
              infoTask = null;
              gettingTrackInfo = null;
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  // fillTrackInfo blanks artist, album and year, so the tag values are assigned
                  // after it; in the other order they would be lost.
                  removeDialog(3);
                  fillTrackInfo(item, TrackMetadata.empty());
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
                  trackInfoYear = year;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          };
          if (item.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(listener);
            infoTask = task;
            try
            {
              // Assets live under a folder named by the playlist key. Example: key
              // Audio450633/playlist_29 and uri a.mp3 open Audio450633/playlist_29/a.mp3; a null
              // or empty key opens the uri as it is.
              String uri = item.uri;
              String folder = (playlist != null) ? playlist.key : null;

              String path = uri;
              if ((folder != null) && (!"".equals(folder))) {
                path = folder + "/" + uri;
              }
              // openFd throws an IOException for a missing asset and for one stored compressed,
              // and the catch below turns that into a toast.
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
              return;
            }
            catch (IOException e)
            {
              e.printStackTrace();
              infoTask = null;
              gettingTrackInfo = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    removeDialog(3);

                    // The toast shows the asset path that failed, with null in place of a missing
                    // playlist key.
                    showToast(getString(R.string.error_getting_track_info, String.format("asset:/%s/%s", (playlist != null) ? playlist.key : null, item.uri)));
                  }
                });
              }
              return;
            }
          }
          // Items that are neither live streams nor assets are read by StreamInfoTask from their
          // uri.
          StreamInfoTask task = new StreamInfoTask(listener);
          infoTask = task;
          task.execute(new String[] { item.uri });
          return;
        }
        // A null item cannot be fetched, so the progress dialog is removed and a toast with an
        // empty detail is shown.
        if (handler != null) {
          handler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              removeDialog(3);

              showToast(getString(R.string.error_getting_track_info, ""));
            }
          });
        }
        break;
      // Each section's heading, divider and text are shown together when its field is non-empty
      // and hidden together otherwise; the title falls back to the track_has_no_title string.
      case 2:
        if ((showingTrackInfo) && (trackInfoView != null))
        {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null)
          {
            String text = trackInfoTitle;
            if ((text == null) || (text.length() <= 0)) {
              text = getString(R.string.track_has_no_title);
            }
            titleText.setText(text);
          }

          View trackHeading;
          View trackheadingLine;
          TextView textView;

          trackHeading = trackInfoView.findViewById(R.id.artist_heading);
          trackheadingLine = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (trackHeading != null) {
              trackHeading.setVisibility(View.VISIBLE);
            }
            if (trackheadingLine != null) {
              trackheadingLine.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (trackHeading != null) {
              trackHeading.setVisibility(View.GONE);
            }
            if (trackheadingLine != null) {
              trackheadingLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          trackHeading = trackInfoView.findViewById(R.id.album_heading);
          trackheadingLine = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (trackHeading != null) {
              trackHeading.setVisibility(View.VISIBLE);
            }
            if (trackheadingLine != null) {
              trackheadingLine.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (trackHeading != null) {
              trackHeading.setVisibility(View.GONE);
            }
            if (trackheadingLine != null) {
              trackheadingLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          trackHeading = trackInfoView.findViewById(R.id.year_heading);
          trackheadingLine = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (trackHeading != null) {
              trackHeading.setVisibility(View.VISIBLE);
            }
            if (trackheadingLine != null) {
              trackheadingLine.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (trackHeading != null) {
              trackHeading.setVisibility(View.GONE);
            }
            if (trackheadingLine != null) {
              trackheadingLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          trackHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          trackheadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (trackHeading != null) {
              trackHeading.setVisibility(View.VISIBLE);
            }
            if (trackheadingLine != null) {
              trackheadingLine.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (trackHeading != null) {
              trackHeading.setVisibility(View.GONE);
            }
            if (trackheadingLine != null) {
              trackheadingLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          trackHeading = trackInfoView.findViewById(R.id.description_heading);
          trackheadingLine = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (trackHeading != null) {
              trackHeading.setVisibility(View.VISIBLE);
            }
            if (trackheadingLine != null) {
              trackheadingLine.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // The saved scroll offset is applied in a posted runnable so it runs after layout,
              // and only when a description exists.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (trackHeading != null) {
              trackHeading.setVisibility(View.GONE);
            }
            if (trackheadingLine != null) {
              trackheadingLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Shows share as an action icon or removes it, and keeps the refresh item only when
   * needRefreshAction is set. The item reference is stored for showRefreshAction and
   * hideRefreshAction, and a spinner requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater _inflater = getMenuInflater();
    _inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem _shareMenuItem = menu.findItem(R.id.share);
      if (_shareMenuItem != null)
      {
        _shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (_shareMenuItem != null)
        {
          _shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          _shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(_inflater, menu, true);
  }

  /**
   * The group id encodes the action and the item id encodes the list position, which
   * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
   * ringtone entry also needs a phone radio.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneAllowed) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the list position; -1 marks an entry this screen did not add, which goes to
    // the base class.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    // Groups: 6 track info; 1 to 3 ringtone, notification or alarm sound; 4 share; 11 download
    // then play; 12 download; 13 cancel download; 14 and 15 play; 16 pause; 17 stop; 18 reset
    // saved progress; 19 delete the cached file.
    int groupId = item.getGroupId();
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem != null)
        {
          gettingTrackInfo = selectedItem;
          // The fetch itself starts in onPrepareDialog, which reads gettingTrackInfo.
          showDialog(3);
        }
      }
      return true;
    }

    Intent playIntent;

    switch (groupId)
    {
      // Sound entries first need permission to change system settings. Without it, a confirm
      // dialog offers the system settings screen, and the request waits in pendingRequestCode and
      // pendingRequestType.
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, index);
          }
          else {
            requestWriteSettingsThenSet(1, index);
          }
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, index);
          }
          else {
            requestWriteSettingsThenSet(2, index);
          }
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, index);
          }
          else {
            requestWriteSettingsThenSet(3, index);
          }
        }
        break;
      case 4:
        if (shareAllowed)
        {
          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem _contextItem = playlist.getItem(index);
            if (_contextItem != null)
            {
              // describeTrack returns an empty string for an item with neither a title nor a uri,
              // which falls back to the app name.
              String shareMessage = describeTrack(_contextItem);
              if (shareMessage.length() == 0) {
                shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Builds a PLAY intent for this list and track, wraps it in a PendingIntent and passes it
      // with the download request as the autoplay intent; a second PendingIntent carries the load
      // request for the playlist file. Each PendingIntent gets its own IdGenerator request code,
      // so it is not merged with an earlier matching one.
      case 11:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(index);
          if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
          {
            int _pendingIntentID = IdGenerator.next();

            Playlist _playlist = playlist;
            String currentTitle = selectedItem.title;
            Intent _playIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY", null, this, AudioService.class);

            _playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", index);

            _playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            if (_playlist != null) {
              _playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", _playlist.id);
            }
            _playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX", Audio450633_PlaylistManager.getActionPrefix());
            if ((currentTitle != null) && (!currentTitle.isEmpty())) {
              _playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", currentTitle);
            }
            Intent loadIntent = Audio450633_PlaylistManager.createLoadIntent(this, "Audio450633_playlist.json");

            _playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent _pendingIntent = PendingIntent.getService(this, _pendingIntentID, _playIntent, 0);
            if (_pendingIntent != null)
            {
              // Goes through the bound service when available; otherwise the same request goes out
              // as a DOWNLOAD start-service intent with FROM_URI, AUTOPLAY true and the pending
              // intent.
              if (audioCacheService != null) {
                audioCacheService.download(selectedItem.uri, false, true, _pendingIntent);
              }
              else
              {
                Intent _downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                _downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", selectedItem.uri);
                _downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);

                _downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", _pendingIntent);
                startService(_downloadIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Audio", "Play", "Audio450633");
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(index);
          if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
          {
            // The same download without autoplay, through the bound service or a start-service
            // intent.
            if (audioCacheService == null) {
              playIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              playIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", selectedItem.uri);
              playIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
              startService(playIntent);
            }
            else {
              audioCacheService.downloadFile(selectedItem.uri);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; without it the entry does nothing.
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem selectedItem = playlist.getItem(index);
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450633");
        break;
      case 16:
        if ((audioService != null) && (playlist != null)
            && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          // Pause and stop act only when the service plays this list and the position is current.
          playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(playIntent);
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null)
            && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(playIntent);
        }
        break;
      // Resets saved progress to 0. For the track the service is on now it also seeks to 0. For
      // any other track only the cache's stored progress is reset, which needs the cache service.
      case 18:
        boolean changed = false;
        if ((audioService != null) && (playlist != null))
        {
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(index), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.updateProgress(playlist.getUri(index), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(index);
          if (selectedItem != null)
          {
            // Deletes through the bound cache service, or through a DELETE start-service intent
            // when it is not bound.
            if (audioCacheService == null)
            {
              playIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              playIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", selectedItem.uri);
              startService(playIntent);
            }
            else
            {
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
   * The shuffle entries leave handled false, so super.onOptionsItemSelected is called for them as
   * well; repeat entries count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true;

        break;
      case R.id.refresh:

        // The scroll position is saved before expanding so refreshList can return to it when the
        // expanded list arrives.
        saveListPosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio450633");

        handled = true;

        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share:

        String shareContextText = "";
        // While the service has a prepared track, the text is listening_to with the now-playing
        // text, followed by a space and the uri when the item is shareable; otherwise the current
        // row of this list is described. Example: now-playing text Song and a shareable item give
        // listening_to for Song, a space, then the uri.
        if ((audioService != null) && (audioService.isPrepared()))
        {
          String t = audioService.getNowPlayingText();
          if ((t != null) && (t.length() > 0) && (!t.equals(getString(R.string.no_track)))) {
            shareContextText = getString(R.string.listening_to, t);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isShareable()))
          {
            if (shareContextText.length() > 0) {
              shareContextText = shareContextText + " ";
            }
            shareContextText = shareContextText + currentItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          shareContextText = describeTrack(playlist.getCurrentItem());
        }

        String subject = shareContextText;
        // An empty text falls back to listening_to with the app name.
        if (subject.length() == 0) {
          subject = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
        startActivity(shareIntent);

        handled = true;

        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(stopIntent);
        }
        handled = true;

        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Each time the menu opens, checks the submenu entries that match the stored shuffle and repeat
   * modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem subMenu = menu.findItem(R.id.shuffle_mode);
    if (subMenu != null)
    {
      SubMenu shuffleMenu = subMenu.getSubMenu();
      if (shuffleMenu != null)
      {
        int currentMode = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem shuffleItem = shuffleMenu.findItem(currentMode);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    subMenu = menu.findItem(R.id.repeat_mode);
    if (subMenu != null)
    {
      SubMenu repeatMenu = subMenu.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode mode = currentRepeatMode();
        int currentMode = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:
            currentMode = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            currentMode = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem repeatItem = repeatMenu.findItem(currentMode);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Dialog 2 inflates trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads for
   * its scroll offset; dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
   */
  @Override
  protected Dialog onCreateDialog(int dialogID)
  {
    switch (dialogID)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        });
        return builder.create();
      case 3:
        ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);

        gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
        gettingTrackInfoDialog.setIndeterminate(true);
        gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if (infoTask != null)
            {
              infoTask.cancel(true);

              infoTask = null;
              gettingTrackInfo = null;
              // removeDialog discards the instance, so the next showDialog(3) builds a fresh one.
              removeDialog(3);
            }
          }
        });
        return gettingTrackInfoDialog;
    }
    return super.onCreateDialog(dialogID);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adLayout);
  }

  /**
   * -1 means no toolbar color. The controls keep their background but are still tinted from
   * textColor or, when that is -1 too, from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolBarColor, int textColor)
  {
    if (toolBarColor != -1)
    {
      toolbarColor = toolBarColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio450633_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Modes live in a named preferences file, while the list position uses getPreferences, whose
   * file belongs to this activity class.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Preferences win; the playlist, the service and SEQUENTIAL are consulted in that order only
   * when getPrefs returns null.
   */
  private Playlist.ShuffleMode currentShuffleMode()
  {
    Playlist.ShuffleMode mode = readShufflePref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode readShufflePref()
  {
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      // valueOf throws when the stored name is not a ShuffleMode constant; a missing key reads as
      // SEQUENTIAL.
      return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }

  private Playlist.RepeatMode currentRepeatMode()
  {
    Playlist.RepeatMode mode = readRepeatPref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode readRepeatPref()
  {
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      // valueOf throws when the stored name is not a RepeatMode constant; a missing key reads as
      // OFF.
      return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }

  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // Defaults to the top row when nothing was saved.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // -1 when no row is fully visible, for example with an empty list, which is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before the activity goes to the
          // background.
          editor.commit();
        }
      }
    }
  }

  /**
   * Request code 50 is the write-settings screen started by requestWriteSettingsThenSet. If
   * permission is now granted, the waiting sound request runs; otherwise it is discarded.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
          setSoundWithPermission(pendingRequestCode, pendingRequestType);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingRequestType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1 to 3 are the menu groups passed by setSoundWithPermission and map to sound
   * types 1, 2 and 4, while pendingRequestType is the track position. A result of 0 is
   * PERMISSION_GRANTED. Example: alarm (group 3) granted on row 5 gives setSound(5, 4). The
   * pending pair is cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
          setSound(pendingRequestType, 1);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
          setSound(pendingRequestType, 2);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
          setSound(pendingRequestType, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int index = view.getId();

    Intent playIntent;
    // Hands the service this list and starts it at the list's current index, or at 0 without a
    // list.
    if (index == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
        startService(playIntent);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450633");
      }
      return;
    }

    if (index == R.id.pause)
    {
      if (audioService != null)
      {
        playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

        startService(playIntent);
      }
      return;
    }

    if (index == R.id.stop)
    {
      if (audioService != null)
      {
        playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

        startService(playIntent);
      }
      return;
    }
    if (index == R.id.prev)
    {
      // When the service plays this list it moves the track. Otherwise only this list's cursor
      // moves and the rows are redrawn, without playing anything.
      if (isPlayingThisPlaylist())
      {
        playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

        startService(playIntent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return;
    }
    if (index == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

        startService(playIntent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return;
    }

    if (index == R.id.indicator_shuffle)
    {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
      if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (index == R.id.indicator_repeat)
    {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new
      // mode.
      switch (currentRepeatMode())
      {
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

  /**
   * Redraws the controls from the service. When the service plays this list, the bar is enabled
   * with the duration as its maximum, the position and times are filled in, and progressUpdater
   * starts if playing. Otherwise everything is reset to the idle look with the no_track title.
   */
  private void refreshPlaybackUi()
  {
    // seekBar is looked up on every call because onStop clears it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if ((audioService != null) && (isPlayingThisPlaylist()))
    {
      seekBar.setEnabled(true);
      if (audioService.isPrepared())
      {
        seekBar.setMax(audioService.getDuration());

        // The service's text replaces the title only when the title view is not cached yet or no
        // real title is shown.
        if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        String timeIndex;
        if (position != -1)
        {
          seekBar.setProgress(position);
          timeIndex = TimeFormatter.format(position);
        }
        else
        {
          seekBar.setProgress(0);
          timeIndex = "0:00";
        }
        setCurrentTimeText(timeIndex);
        int duration = audioService.getDuration();
        // A duration of -1 shows 0:00 as the total.
        setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        seekBar.setProgress(0);
      }
      // Installed again on every call. A drag seeks only while the service still plays this list,
      // but the time text follows the thumb either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          if ((fromUser) && (audioService != null))
          {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar) {}

        @Override
        public final void onStopTrackingTouch(SeekBar bar) {}
      });
      updatePlayPauseButtons(audioService.isPlaying());
      return;
    }
    seekBar.setEnabled(false);
    seekBar.setProgress(0);
    updatePlayPauseButtons(false);
    setCurrentTimeText("0:00");
    setTotalTimeText("0:00");
    setTrackTitle(getString(R.string.no_track));
    stopBlink();
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    // Central gate for broadcasts, buttons and seeking: true only when both a service and a
    // playlist exist and the service's list isSameAs this one.
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  private void setCurrentTimeText(String timeText)
  {
    // The view is looked up once and cached; when it is missing the call does nothing.
    if (timeCurrentView == null) {
      timeCurrentView = ((TextView) findViewById(R.id.time_current));
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText)
  {
    if (timeTotalView == null) {
      timeTotalView = ((TextView) findViewById(R.id.time_total));
    }
    if (timeTotalView != null) {
      timeTotalView.setText(timeText);
    }
  }

  private void setTrackTitle(String title)
  {
    // statusText mirrors the displayed title so it can be saved and compared with the no_track
    // string; it is updated even when the view is missing.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView) findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void startBlink()
  {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  private void stopBlink()
  {
    // Works only once timeCurrentView is known. The view is forced visible so stopping during a
    // hidden phase does not leave the time invisible.
    if ((titleBlinker != null) && (timeCurrentView != null))
    {
      titleBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(currentShuffleMode());
    updateRepeatIndicator(currentRepeatMode());
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton mShuffleModeImage = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (mShuffleModeImage != null)
    {
      // SEQUENTIAL restores the shuffle icon in activeColor; SHUFFLE keeps the current icon and
      // tints it with primaryColor.
      switch (mode)
      {
        case SEQUENTIAL:
          mShuffleModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          mShuffleModeImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          mShuffleModeImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          mShuffleModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          mShuffleModeImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode aRepeatMode)
  {
    ImageView mRepeatModeImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (mRepeatModeImage != null)
    {
      // ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted with
      // primaryColor, and OFF with activeColor.
      switch (aRepeatMode)
      {
        case OFF:
          mRepeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          mRepeatModeImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          mRepeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          mRepeatModeImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          mRepeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          mRepeatModeImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          mRepeatModeImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          mRepeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          mRepeatModeImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // One Toast is created lazily and reused, so a new message replaces the text of the previous
      // one.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void applyToolbarTheme(int textColor)
  {
    // A textColor of -1 means the text color comes from the toolbar theme; primaryColor keeps its
    // previous value when that theme attribute is missing.
    if (textColor == -1)
    {
      int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
      }
    }
    else {
      primaryColor = textColor;
    }
    // activeColor starts as primaryColor and becomes the theme's secondary color when the theme is
    // found. The mode indicators use it, and the other controls use primaryColor.
    activeColor = primaryColor;
    int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
    }
    ImageView buttonImage = (ImageView) findViewById(R.id.play);
    if (buttonImage != null) {
      buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    buttonImage = (ImageView) findViewById(R.id.pause);
    if (buttonImage != null) {
      buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryColor);
    }
    buttonImage = (ImageView) findViewById(R.id.prev);
    if (buttonImage != null) {
      buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    buttonImage = (ImageView) findViewById(R.id.next);
    if (buttonImage != null) {
      buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (buttonImage != null) {
      buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (buttonImage != null) {
      buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryColor);
    }
  }

  @Override
  public final void onItemClick(int itemIndex)
  {
    // Negative positions, such as the -1 of a row with no adapter position, are ignored.
    if (itemIndex < 0) {
      return;
    }
    playTrack(itemIndex);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio450633");
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds a share line. Example: title Song, artist A, no album, year 1999 gives Song (A, 1999);
   * album B with year 1999 and no artist gives Song (B, 1999); only a year gives Song (1999). A
   * shareable item appends a space and its uri, an empty title falls back to the uri alone, and an
   * empty result returns "" instead of the listening_to text.
   */
  private String describeTrack(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String text = title + " (";
          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum) {
              text = text + ", " + album;
            }
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              text = text + year;
            }
          }
          else
          {
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          title = text + ")";
        }
        if (item.isShareable()) {
          description = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          description = title;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          description = item.uri;
        }
      }
    }
    return description.length() > 0 ? getString(R.string.listening_to, description) : "";
  }

  // Fills the track info dialog fields from the item and the stream metadata.
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    String info;
    // metadata is compared with TrackMetadata.empty() by identity. Example: item title Radio and
    // song title Tune give Radio, two line separators, then Tune, while an empty song title leaves
    // just Radio. The status text lists online state, listeners, peak, maximum and bitrate, one
    // per line.
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      info = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      info = "";
    }
    trackInfoShoutcast = info;
    // Artist, album and year are blanked here, and the file-tag path assigns them afterwards.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the fetch state at once and posts the dialog work to handler, so it runs on the UI
   * thread whichever thread calls this.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    infoTask = null;
    gettingTrackInfo = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // An empty result records the uri so isNewHtml skips fetching that stream next time.
          if ((metadata == null) || (metadata == TrackMetadata.empty())) {
            lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  private boolean isCachedFilePresent(String path)
  {
    // False without a bound cache service or for a null or empty path; otherwise true only if a
    // file exists at the cache service's path for this uri.
    return (audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(audioCacheService.getFilePath(path)).exists());
  }

  // Hands the new playlist to the audio service, keeping the current track position where possible.
  private void syncAudioService(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      // When the service list does not match playlist but isSameAs the new one, its current track
      // is carried over. The index is kept if that item is still the service's current item;
      // otherwise the current item is searched in the new list by item, then by uri. A service
      // list for a different playlist returns early and the service keeps it. Example: index 3
      // still holding the current item gives setCurrentIndex(3) when 3 is valid.
      if (servicePlaylist != null)
      {
        Playlist.checkIntegrity();
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int curIndex = servicePlaylist.getCurrentIndex();
          if ((curIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem())))
          {
            AudioItem listItem = audioService.getCurrentItem();
            if (listItem != null)
            {
              curIndex = newPlaylist.indexOf(listItem);
              if (curIndex == -1) {
                curIndex = newPlaylist.indexOfUri(listItem.uri);
              }
            }
            else
            {
              curIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(curIndex)) {
            newPlaylist.setCurrentIndex(curIndex);
          }
        }
        // The service's playback state is copied onto the new list whenever the service had a
        // list.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Publishes a playlist built only from key, modes and owner through setCurrentPlaylist. It then
   * asks the manager to expand it from the four resource arrays into Audio450633_playlist.json and
   * save the result. The spinner runs until PLAYLIST_EXPANDED, or an ERROR carrying
   * ERROR_EXPANDING, hides it.
   */
  private void expandPlaylist()
  {
    Intent expand = new Intent("com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio450633_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio450633/playlist_29";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = currentRepeatMode();
    expander.ownerClassName = getClass().getName();

    Audio450633_PlaylistManager.setCurrentPlaylist(expander.build());

    expand.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450633_track_files);
    expand.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450633_track_titles);
    expand.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450633_track_descriptions);
    expand.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450633_track_types);
    expand.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450633_playlist.json");
    expand.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expand);

    showRefreshAction();
  }

  /**
   * collapseActionView closes the item's spinner view, and the flag is cleared so
   * onCreateOptionsMenu does not reopen it.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Without the menu item yet, the request is remembered in startProgressWhenReady and carried out
   * by onCreateOptionsMenu.
   */
  private void showRefreshAction()
  {
    boolean postponeProgress;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      postponeProgress = false;
    }
    else
    {
      postponeProgress = true;
    }
    startProgressWhenReady = postponeProgress;
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
   * then restores the saved scroll position and starts the launching intent's track when the
   * service allows it.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio450633));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Autoplay starts only when the service is stopped, or paused on another playlist, so a
        // paused track of this list is not overridden.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // Returns before clearing autoPlayPending, which is reset only once an autoplay attempt is
        // made.
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private boolean isNewHtml(String htmlUri)
  {
    // A null uri counts as already tried, so it is never fetched.
    return (htmlUri != null) && (!htmlUri.equals(lastBadHtml));
  }

  /**
   * maxAgeMillis travels as MAX_AGE_MILLISECS; the manager answers with PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.action.LOAD", null, this, Audio450633_PlaylistManager.class);

    loadIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450633_playlist.json");
    loadIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * The SAVE intent carries only the file name, so the playlist is published through
   * setCurrentPlaylist before the service starts.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.dev710560.app877001.Audio450633.PlaylistManager.action.SAVE", null, this, Audio450633_PlaylistManager.class);

    saveIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450633_playlist.json");
    Audio450633_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Moves this list's cursor first, then plays only when the adapter yields an item at index and a
   * service is present. When serviceBound is false, the same PLAY intent is also used to bind
   * again, and onServiceConnected redraws the controls instead of refreshPlaybackUi.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }

    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", index);
      startService(intent);

      // Cleared so setTrackTitle looks the title view up again.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * The service's list is shuffled only when its order differs from this list's, so a list already
   * in this order is not shuffled again. The mode is stored with commit so currentShuffleMode
   * returns it at once.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist p;
    if (audioService != null) {
      p = audioService.getPlaylist();
    } else {
      p = null;
    }
    if (p != null)
    {
      p.shuffleMode = mode;
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!p.hasSameOrder(playlist)))) {
        p.shuffle();
      }
    }
    updateShuffleIndicator(mode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Sets the mode on the service and on this list, updates the indicator and stores the mode for
   * currentRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The same listener serves OK and Cancel, and callers switch on which: -1 is BUTTON_POSITIVE and
   * -2 is BUTTON_NEGATIVE. Back or a touch outside goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause is shown only while playing this screen's list; any other case shows play.
    boolean playingHere = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingHere) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingHere) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * requestCode is the menu group 1 to 3, and type is the track position. Without storage
   * permission the request waits in the pending fields and is finished by
   * onRequestPermissionsResult, after a rationale dialog when the system asks for one. With
   * permission, the group maps to sound type 1, 2 or 4 at once. Example: group 2 on row 7 gives
   * setSound(7, 2).
   */
  private void setSoundWithPermission(int requestCode, int type)
  {
    pendingRequestCode = requestCode;
    pendingRequestType = type;
    // A value of 0 is PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case -2:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
              case -1:
                // Passes pendingRequestCode, the menu group, as the request code so
                // onRequestPermissionsResult can map it to a sound type.
                ActivityCompat.requestPermissions(Audio450633.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRequestType = -1;
          }
        });

        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode)
    {
      case 1:
        setSound(type, 1);
        break;
      case 2:
        setSound(type, 2);
        break;
      case 3:
        setSound(type, 4);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  /**
   * position is the track index, and type is the sound type 1, 2 or 4. It toasts and stops when
   * storage is not mounted, there is no playlist or item, the item is live, or a ringtone is asked
   * for without a phone radio. Otherwise SetRingtoneService gets the item, the playlist key and
   * the type.
   */
  private void setSound(int position, int type)
  {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);

          intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
          intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
  }

  private void requestWriteSettingsThenSet(int requestCode, int type)
  {
    pendingRequestCode = requestCode;
    pendingRequestType = type;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case -2:
            pendingRequestCode = -1;
            pendingRequestType = -1;
            break;
          case -1:
            // Opens the system screen for this package's write-settings permission; its result
            // arrives in onActivityResult with request code 50.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

            intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestCode = -1;
            pendingRequestType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRequestType = -1;
      }
    });
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
    // A missing manager counts as telephony; only PHONE_TYPE_NONE, as on devices without a phone
    // radio, returns false.
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean canWriteSettings()
  {
    boolean result = true;
    // Below API 23 writing system settings needs no runtime check, so the result stays true.
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  private static boolean isStorageMounted()
  {
    // mounted is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private String getSoundTypeLabel(int type)
  {
    int typeLabelResId;
    switch (type)
    {
      case 1:
        typeLabelResId = R.string.ringtone;
        break;
      case 2:
        typeLabelResId = R.string.notification_sound;
        break;
      case 4:
        typeLabelResId = R.string.alarm_sound;
        break;
      default:
        // Types other than 1, 2 and 4 throw, so callers pass only the mapped sound types.
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }
    return getString(typeLabelResId);
  }

}
