/*
 * Shows a fixed audio playlist built from resource arrays, drives playback through a bound
 * AudioService, and tracks downloads through a bound AudioCacheService. onCreate either builds the
 * list directly or asks Audio450627_PlaylistManager to load or expand it. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the list, cancels the
 * cache task, unbinds and unregisters. Results come back through PlaylistManagerReceiver and
 * AudioServiceReceiver, which replace the shared playlist field and refresh the list adapter and
 * control bar. Row taps and context menu items call playTrack or send intents to the services.
 * Ringtone, notification and alarm actions first pass a write-settings check and then a storage
 * permission check.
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
 * The activity itself listens for clicks on the control buttons and for the adapter's row-click
 * and context-menu callbacks, so one instance serves all of them and its fields are the only state
 * they share.
 */
public class Audio450627 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    /**
     * Group ids for context menu items, while each item's id carries the row index. Values 1 to 3
     * are also used as runtime permission request codes, so onRequestPermissionsResult can map a
     * grant back to ringtone, notification or alarm.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_PLAY_FROM = 15;
    private static final int CONTEXT_MENU_REPLAY = 18;
    private static final int CONTEXT_MENU_REMOVE_PLAY = 16;
    private static final int CONTEXT_MENU_REMOVE_PAUSE = 17;
    private static final int CONTEXT_MENU_CACHE_NOW = 11;
    private static final int CONTEXT_MENU_CACHE_TOMORROW = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_REMOVE_CACHE = 19;
    /**
     * Marker -1 meaning no row or no pending request. It is also compared with the service's
     * position and duration to detect that neither is known yet.
     */
    private static final int PAIR_NONE = -1;
    /**
     * Ids passed to showDialog, built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to continue a
     * pending ringtone, notification or alarm action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day. It is sent as the manager's MAX_AGE_MILLISECS
     * extra when loading the saved playlist, while onCreate sends 0 instead if track info is being
     * shown.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, using the "material" key.
     */
    private static MivorioActivity.ParentChecker parentNavigation = new MivorioActivity.ParentChecker();

    /**
     * Background pass that brings AudioCacheService entries in line with files on disk and, when a
     * player is bound, with its playback state. The activity field must be set before execute,
     * because doInBackground reads it at once. The Boolean result is true when any entry changed,
     * so onPostExecute redraws the list once per pass instead of once per entry.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio450627 activity;

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled pass never
         * redraws the list.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;

            // Nothing can be checked until the cache service is bound, and result stays false.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Online state is read once per pass and gates the starting of queued downloads
                // below.
                final boolean allowed = NetworkState.isOnline();
                if (audioService == null) {
                    final int count = playlist.size();
                    // The loop also ends early once onStop cancels the task, so a pass never
                    // outlives the screen's bound services for long.
                    for (int ix = 0; (ix < count) && (!isCancelled()); ix++) {
                        AudioItem item = playlist.getItem(ix);
                        if (item != null) {
                            final String key = item.uri;
                            if (activity.audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A downloaded entry keeps its flag only while its file is on
                                // disk.
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(key)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(key, false);
                                } else {
                                    // In this branch, entries that are neither flagged cached nor
                                    // in DOWNLOADED state are skipped and do not set result.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // A DOWNLOADED entry whose file exists is promoted to cached,
                                    // and without its file it falls back to NONE. Example: state
                                    // DOWNLOADED and file missing gives NONE and result true.
                                    if (activity.isCachedFileAvailable(key)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // When the service plays another playlist, samePlaylist is false. The stop
                    // test below then holds for every PLAYING or STREAMING row and the stamping
                    // block is skipped, whatever matches returns for the empty item.
                    final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem currentAudio = samePlaylist ? audioService.getCurrentItem()
                        : AudioItem.empty();
                    final int count = playlist.size();
                    for (int ix = 0; (ix < count) && (!isCancelled()); ix++) {
                        AudioItem item = playlist.getItem(ix);
                        if (item != null) {
                            final String key = item.uri;
                            boolean isCurrentAudio = item.matches(currentAudio);
                            if (activity.audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // This branch runs the same disk check as the unbound branch, but
                                // only sets result when something actually changed.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileAvailable(key)) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(key)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Queued entries start downloading only while online and only for
                                // downloadable, non-live items. Example: a row left STREAMING
                                // while the service plays a different row becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (allowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isCurrentAudio)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // This runs even if the item has no cache entry yet. The current track
                            // gets STREAMING or PLAYING while the service plays and PAUSED while
                            // it is paused. Any other service state leaves the entry as it is.
                            if (samePlaylist && isCurrentAudio) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(key, newState);
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Audio450627_PlaylistManager. The playlist itself is read from the
     * manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service's list is replaced only when the service is bound and holds either
                // no list or this same list. A different list playing in the service is left
                // alone.
                boolean updateMusicService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                    && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateMusicService = false;
                }
                // Modes are read before playlist is replaced, so the saved preference carries over
                // to the loaded list. A preference that was never set reads as OFF and SEQUENTIAL.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thePlaylist = Audio450627_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current index and state carry over to the new list, then the
                    // adapter and mode icons are refreshed and the list is written back through
                    // the manager.
                    syncWithServicePlaylist(playlist);
                    refreshRecyclerAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (updateMusicService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused session on this playlist resumes the blinking time display,
                    // matching what onServiceConnected does after a bind.
                    if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // When the saved file could not be loaded, the list is rebuilt from the resource
                // arrays through expandPlaylist.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Same replacement as for a loaded list, but without savePlaylist, because the
                // expand request already asked the manager to save afterwards, and without a
                // playback refresh. The refresh spinner is collapsed even when no playlist came
                // back.
                boolean updateMusicService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                    && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateMusicService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thePlaylist = Audio450627_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    // Refresh the playlist adapter
                    refreshRecyclerAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateMusicService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. Its status extra must name a
                // PlaylistStatus, since valueOf throws on other text, and only ERROR_EXPANDING
                // collapses the refresh spinner.
                String statusString = intent.getStringExtra(
                    "com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Player broadcasts are ignored unless the service is playing this screen's playlist, so
     * events about another list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name, because valueOf throws on any
                // other string.
                String stateString = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Before playback begins the new title is shown, pause replaces play, blinking
                    // stops and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // seekBar may have been cleared by onStop, so it is looked up again before
                    // resetting. The title is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeText();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reads duration and position from the service and starts
                    // the one-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeText();
                        break;
                    // Play returns, and the current time blinks until a later Preparing, Stopped
                    // or Playing state calls showCurrentTimeText.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change. recyclerView is set in onCreate and
                // is not checked for null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra sets both the seek bar progress and the formatted time, so it shares
                // the unit of getDuration, which sets the bar's max.
                if (seekBar != null) {
                    int seekSecs = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekSecs);
                    setCurrentTimeText(TimeFormatter.format(seekSecs));
                }
            } else if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string. A non-empty text is blanked
                // when the service has stopped and the title is not already no-track. Example:
                // Stopped with title "Song A" and new text "Song B" shows an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Fields
    private AudioService audioService;
    /**
     * audioService is set from the binder in onServiceConnected and cleared in onDestroy, and most
     * methods treat null as unbound. serviceBound and serviceBinding together stop onStart and
     * playTrack from binding a second time while a bind is live or pending.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference comes from the binder's serviceRef. Later steps still check
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist()
                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // When both sides have a list, there are two outcomes. A missing or empty service list
            // is replaced by this one with autoplay off. When the service already holds the same
            // playlist, this screen adopts the service's instance and hands it to the adapter, so
            // both share one current index.
            if ((playlist != null) && (audioService != null)) {
                Playlist musicServicePlaylist = audioService.getPlaylist();
                if ((musicServicePlaylist != null) && (musicServicePlaylist.size() != 0)) {
                    boolean playlistChanged = playlist.isSameAs(musicServicePlaylist);
                    if (playlistChanged) {
                        playlist = musicServicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(musicServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An autoplay request from the launch intent runs once, on the first bind with a
                // playlist. It is reset so a reconnect does not replay it. As in
                // refreshRecyclerAdapter, it starts only when the service is stopped, or paused on
                // another playlist.
                boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: AutoPlayTrack 3 in the launch intent while the service is stopped plays
                // row 3. With the service paused on this same list, the request is dropped without
                // playing.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed after every bind, since getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The cache index is opened from audio_cache.dat, and entries from
            // Audio450627_cache.dat are merged in before the reconciliation pass reads them.
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio450627_cache.dat");

            // A new PlaylistCacheTask starts on every bind and is cancelled in onStop. activity
            // must be set before execute because doInBackground reads it at once.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio450627.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the cache service unbound, so the next onStart binds it again.
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };
    private boolean cacheServiceBound;

    /**
     * The list shown on screen. It is replaced by load and expand results and by the service's
     * instance after a bind, and it is handed to the service by playTrack, the play button and
     * syncWithServicePlaylist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Current reconciliation pass, cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private PlaylistCacheMonitor cacheMonitor;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The dialog's scroll offset and texts, which survive recreation through onSaveInstanceState
     * and the restore block in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Passed to AppInfo.getAppName for the fallback share text. This class never assigns it again,
     * so it stays -1.
     */
    int lastSelectedIndex = PAIR_NONE;

    /**
     * True when the resource arrays describe a list the manager must expand. It decides whether
     * the refresh item exists, whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Request to start row 0 once both playlist and service exist. It is consumed by
     * refreshRecyclerAdapter and onServiceConnected.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh menu item whose action view is expanded while the manager works. It is null before
     * the menu exists and when the list is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner request made before the menu existed, so onCreateOptionsMenu can
     * show it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item, set in onCreate from playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * Sound type (group 1 to 3) and row index waiting on permission dialogs. Both return to -1 on
     * decline, on cancel, after a permission result and after setAsSound runs.
     */
    private int pendingRequestCode = PAIR_NONE;
    private int pendingRequestCode2 = PAIR_NONE;

    private boolean serviceBinding = false;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 when absent. It is reset to -1
     * once a bound service has seen it.
     */
    private int autoPlayTrack = PAIR_NONE;

    /**
     * Created on first use and then reused, with only its text changing.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Tint for the controls, and the second tint used by the shuffle and repeat indicators. Both
     * are recomputed by applyToolbarColors.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;

    /**
     * Ringtone, notification and alarm actions are off by default. onCreateContextMenu and
     * onContextItemSelected both check these flags, so while they are false the items neither
     * appear nor run.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Gates the per-row share item in the context menu and its handler.
     */
    private boolean shareAllowed = true;

    /**
     * Keeps the share action always shown in the toolbar; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Blink phase. On each tick the time is shown if this is true and hidden if it is false, and
     * then the value flips.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so fetch callbacks post their dialog changes
     * through it onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cached control views. seekBar and trackTitleView are cleared in onStop and looked up again
     * on demand by refreshPlaybackUi and getTrackTitleViewIfNullValue.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Does nothing until setCurrentTimeText or a lookup has filled currentTimeView.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself on the seek bar only while the service is playing, so a pause or stop
        // ends the loop after at most one more tick. A position of -1 is passed to the bar as is
        // and shown as 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekSecs = audioService.getPosition();
                    if (seekSecs != PAIR_NONE) {
                        seekBar.setProgress(seekSecs);
                        setCurrentTimeText(TimeFormatter.format(seekSecs));
                    } else {
                        seekBar.setProgress(seekSecs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio450627.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The manager reads the playlist from its static current playlist, so that must be set before
     * the SAVE request is started. The file name chooses where the list is written.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.action.SAVE", null,
            Audio450627.this, Audio450627_PlaylistManager.class);
        service.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450627_playlist.json");
        Audio450627_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Asks the manager to load the saved file. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, which is registered only between onStart and
     * onStop.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent service = new Intent("com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.action.LOAD", null,
            Audio450627.this, Audio450627_PlaylistManager.class);
        service.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450627_playlist.json");
        service.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * Stops blinking and leaves the time visible. Nothing happens before currentTimeView has been
     * looked up at least once.
     */
    private void showCurrentTimeText() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the BlinkTimer that toggles the current time's visibility through the runnable above.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Screen rotation recorded in onCreate, -1 when no display was found.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio450627_activity_title);

        // The control bar comes from a stub. An inflated id of -1 (View.NO_ID) leaves the inflated
        // layout's own ids, such as play and seekbar, in place for the findViewById calls below.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflater = stub.inflate();
            if (inflater == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // From here on recyclerView is assumed present, and several methods call getAdapter on it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo;

        // State is restored before any load request, so the age limit can depend on whether track
        // info is up. A metadata fetch still pending at save time also counts as showing info.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            // Track info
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
        } else {
            showingInfo = false;
        }

        // A missing extra gives -1, meaning no autoplay request.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", PAIR_NONE);
            intent.getBooleanExtra("fromNotification", false);
        }

        // When the manager reports it is still loading, no new request is sent and this screen
        // waits for its broadcast instead.
        autoPlayPending = false;
        if (!Audio450627_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio450627_track_types,
                R.array.Audio450627_track_files);
            // Expandable lists go through the manager, with a one-day age limit normally and no
            // limit while track info is shown, and they get the refresh item in the menu.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load without age limit when track info is being shown
                loadPlaylist(!showingTrackInfo && !showingInfo ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
            } else {
                // Non-expandable lists are built here from the four resource arrays, carrying the
                // saved modes, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio450627/playlist_24";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio450627_track_files, R.array.Audio450627_track_titles,
                    R.array.Audio450627_track_descriptions, R.array.Audio450627_track_types);
                // Properties
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // Refresh the playlist adapter
                refreshRecyclerAdapter();
            }
        } else {
            // Expandability is recomputed only on a fresh start, because after recreation the
            // restored flags already hold it. A running expansion re-shows the spinner, which
            // waits for the menu if needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio450627_track_types,
                    R.array.Audio450627_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio450627_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 means the tint comes from the toolbar theme's text colour.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the mode in shuffle menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                final int modeMenuId =
                    (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(modeMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Check the mode in repeat menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeMenuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(modeMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();

        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Pause is shown only when playing and the service holds this playlist, otherwise play is
     * shown. Example: the service is playing another list, so play is visible and pause is gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playVisible = !(isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) Audio450627.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Audio450627.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. When this list is playing and prepared, it sets
     * max, title, position and total time and starts the progress loop. When the service is
     * missing or on another list, it disables the bar, resets both times to 0:00, shows no-track
     * and redraws rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) Audio450627.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no view is cached yet or the shown
                    // text is null or no-track. A title or error message set by a broadcast
                    // therefore stays in place.
                    if ((trackTitleView == null) ||
                        ((statusText == null) || (statusText.equals(getString(R.string.no_track))))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekSecs = audioService.getPosition();
                    String intervalText;
                    if (seekSecs != PAIR_NONE) {
                        seekBar.setProgress(seekSecs);
                        intervalText = TimeFormatter.format(seekSecs);
                    } else {
                        seekBar.setProgress(0);
                        intervalText = "0:00";
                    }
                    setCurrentTimeText(intervalText);
                    int intervalSecs = audioService.getDuration();
                    setTotalTimeText(intervalSecs != PAIR_NONE ? TimeFormatter.format(intervalSecs) : "0:00");
                    if (audioService.isPlaying()) {
                        // Posting here starts the one-second loop, which progressUpdater keeps
                        // going while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this list is playing. When the service is
                // bound, the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser)
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                showCurrentTimeText();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcast;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * An accentColor of -1 takes the text colour of the toolbar theme, and any other value is used
     * directly. activeColor then comes from the theme's secondary colour derived from normalColor,
     * or equals normalColor when no toolbar theme is set. Play, pause, prev, next and both time
     * labels take normalColor, while shuffle and repeat take activeColor.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            normalColor = accentColor;
        }
        activeColor = normalColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), normalColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // If the music service is not bound, bind to it
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev710560.app877001.audio.action.START",
                null, this, AudioService.class);
            service.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // cacheServiceBound keeps bindService's return value, so onStop unbinds only a bind
            // that was accepted.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio450627_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is included so a bind that has not connected yet is also undone.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unregister the received broadcasts
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed here, and the restored status in onRestart decides whether it
        // comes back.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row, plus player state and current index, each time the
        // screen leaves the foreground.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        // Save the state of the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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

        // Save the state of the refresh action
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is retained across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio450627_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio450627.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio450627.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog di = new ProgressDialog(Audio450627.this);
                dialog = di;
                di.setMessage(getString(R.string.getting_track_info));
                di.setIndeterminate(true);
                di.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Each mode picks an icon and a tint applied with SRC_IN. An unknown mode falls back to the
     * plain repeat icon in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            int color;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in activeColor. SHUFFLE keeps the current drawable and only
     * retints it with normalColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ib != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates this list and the service's list, persists the mode under PLAYLIST_MODE, and shows
     * the message when it is non-empty. The service list is reshuffled only when its order differs
     * from the freshly shuffled local list, so a list already in that order is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call already sees the
                // new mode.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local list, refreshes the icon, persists the mode under
     * REPEAT_MODE and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Modes live in this named preferences file. List position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The playlist and service fallbacks apply only when the
     * preferences object is null, and a preference that was never set reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, so a shuffle preference that was never set reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
            ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    /**
     * valueOf throws if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
            ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * Scrolls back to the row index stored by saveListState, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
     * stored as 0. Player state and current index are saved only when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands thePlaylist to the bound service while keeping its position. When the service list
     * differs but is the same playlist, the index comes from the service: its own index if it
     * still points at the playing item, otherwise the playing item's position in thePlaylist,
     * found by item and then by uri. Example: the service plays uri X at index 2 and the new list
     * has X at 4, so index 4 is set. A different playlist in the service returns early and is left
     * in place.
     */
    private void syncWithServicePlaylist(Playlist thePlaylist) {
        if ((audioService != null) && (thePlaylist != null)) {
            Playlist musicPlaylist = audioService.getPlaylist();
            if (musicPlaylist != null) {
                Playlist.checkIntegrity();
                if (!musicPlaylist.matches(playlist)) {
                    if (!musicPlaylist.isSameAs(thePlaylist)) {
                        return;
                    }
                    int curentIndex = musicPlaylist.getCurrentIndex();
                    if ((curentIndex == -1)
                        || !AudioItem.areSame(musicPlaylist.getItem(curentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            curentIndex = thePlaylist.indexOf(currentItem);
                            if (curentIndex == -1) {
                                curentIndex = thePlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            curentIndex = -1;
                        }
                    }
                    if (thePlaylist.isValidIndex(curentIndex)) {
                        thePlaylist.setCurrentIndex(curentIndex);
                    }
                }
                thePlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(thePlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the spinner if the item exists and always clears the remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text;
                View subView, lineView;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String theText = getString(R.string.track_has_no_title);
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        theText = trackInfoTitle;
                    }
                    text.setText(theText);
                }
                // Artist
                subView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Album
                subView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Year
                subView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // SHOUTcast
                subView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // description
                subView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scroll to previous position
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // pendingItem is read once into item, so the callbacks keep their item after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to the last failed one skips the network fetch and shows the
                    // empty metadata view at once.
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            public void reportProgress(Integer value) {
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                        // The file's tags fill the dialog; a file without a title tag shows the
                        // item's title.
                        currentTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }

                    public void reportProgress(Integer value) {
                    }
                };
                // Assets sit under the playlist key as a folder: key "Audio450627/playlist_24" and
                // uri "a.mp3" open "Audio450627/playlist_24/a.mp3". A failure to open clears the
                // pending state, removes the progress dialog and names the item in a toast.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try {
                        String asset = item.uri;
                        String folderName = (playlist != null) ? playlist.key : null;
                        if ((folderName != null) && (!"".equals(folderName))) {
                            asset = folderName + "/" + asset;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Audio450627.this.removeDialog(DIALOG_GETTING_INFO);
                                    showToast(getString(R.string.audio_track_info_error, item.title));
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item is read from its uri by StreamInfoTask, which reports through the
                // same callback.
                StreamInfoTask task = new StreamInfoTask(callback);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is removed at once and a generic error
            // toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Audio450627.this.removeDialog(DIALOG_GETTING_INFO);
                        showToast(getString(R.string.audio_track_info_error, getString(R.string.generic_caption)));
                    }
                });
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio450627.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio450627.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so restoreListPosition returns to it when the
                // expanded list is shown.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio450627");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String nowPlayingMessage = "";

                if ((audioService != null) && (audioService.isPrepared())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                        && (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingMessage = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (nowPlayingMessage.length() > 0) {
                            nowPlayingMessage = nowPlayingMessage + " ";
                        }
                        nowPlayingMessage = nowPlayingMessage + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != PAIR_NONE)) {
                    nowPlayingMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingMessage.length() == 0) {
                    nowPlayingMessage = getString(R.string.listening_to,
                        AppInfo.getAppName(Audio450627.this, lastSelectedIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an intent carrying its own stop action, not as a
                    // direct call.
                    startService(new Intent(audioService.getStopAction(), null, Audio450627.this,
                        audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Title with details: artist "A", no album, year "1999" gives "Song (A, 1999)". A remote item
     * then adds a space and its uri. An untitled item uses its uri alone. A non-empty result is
     * wrapped in listening_to; an item with neither title nor uri gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                trackName = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean havePair1, havePair2, havePair3;
                havePair1 = ((artist != null) && (artist.length() > 0));
                havePair2 = ((album != null) && (album.length() > 0));
                havePair3 = ((year != null) && (year.length() > 0));
                if (havePair1 || havePair2 || havePair3) {
                    trackName += " (";
                    if (havePair1) {
                        trackName += artist;
                        if (havePair2) {
                            trackName += ", " + album;
                        }
                        if (havePair3) {
                            trackName += ", " + year;
                        }
                    } else if (havePair2) {
                        trackName += album;
                        if (havePair3) {
                            trackName += ", " + year;
                        }
                    } else if (havePair3) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                // Shareable items add their uri after a space. Example: "Song (A, 1999)" with uri
                // U becomes "Song (A, 1999) U".
                if (item.isShareable()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                String source = item.uri;
                if ((source != null) && (source.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }

        return (trackName.length() > 0) ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * False when unbound or without a playlist. Playlist identity is decided by isSameAs,
     * not by reference.
     */
    private boolean isPlayingThisPlaylist() {
        return (((audioService != null) && (playlist != null)) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Checks the disk path the cache service gives for the key. The result is false while the
     * cache service is unbound and for a null or empty key.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && (new File(audioCacheService.getFilePath(fileName))).exists();
    }

    /**
     * Settings.System.canWrite exists from API 23 (M), so earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Phone service is assumed when no TelephonyManager is returned. Only PHONE_TYPE_NONE gives
     * false, which hides and blocks the ringtone action.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (TelephonyManager.PHONE_TYPE_NONE == telephonyManager.getPhoneType()) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Stores the pending action and offers the system write-settings screen for this package. Its
     * result returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS. Declining or
     * cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestIndex, int requestItem) {
        this.pendingRequestCode = requestIndex;
        this.pendingRequestCode2 = requestItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = PAIR_NONE;
                            pendingRequestCode2 = PAIR_NONE;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = PAIR_NONE;
                    pendingRequestCode2 = PAIR_NONE;
                }
            });
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm, so
     * callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and a
     * phone radio for ringtones. Each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist key as folder, and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio450627.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER",
                            playlist.key);
                        intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * This is the second step after write settings. With WRITE_EXTERNAL_STORAGE granted it runs
     * setAsSound at once and clears the pending action. Otherwise it asks for the permission,
     * first showing an explanation when the system reports one is due, and the request code is the
     * sound type.
     */
    private void requestSoundPermission(int requestCode, int requestCode2) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestCode2 = requestCode2;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    ActivityCompat.requestPermissions(Audio450627.this, permissions, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = PAIR_NONE;
                                    pendingRequestCode2 = PAIR_NONE;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = PAIR_NONE;
                            pendingRequestCode2 = PAIR_NONE;
                        }
                    });
                return;
            }
            String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(Audio450627.this, permissions, requestCode);
            return;
        }
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                setAsSound(requestCode2, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION:
                setAsSound(requestCode2, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM:
                setAsSound(requestCode2, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = PAIR_NONE;
        pendingRequestCode2 = PAIR_NONE;
    }

    /**
     * Seeds the manager's current playlist with one built from the key, modes and owner only. It
     * then asks the manager to expand the four resource arrays and save the result to
     * Audio450627_playlist.json. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev710560.app877001.Audio450627.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio450627_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio450627/playlist_24";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio450627_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio450627_track_files);
        service.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio450627_track_titles);
        service.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio450627_track_descriptions);
        service.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio450627_track_types);
        service.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450627_playlist.json");
        service.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. With both playlist and service present, it handles a launch autoplay request the same
     * way onServiceConnected does, and the request is cleared whether or not it played.
     */
    private void refreshRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create the recycler view item adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio450627));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = PAIR_NONE;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Write-settings access is checked first. The storage permission step follows either at once
     * or from onActivityResult after the settings screen.
     */
    private void requestPermissionForTrack(final int requestCode, final int requestCode2) {
        if (canWriteSettings()) {
            requestSoundPermission(requestCode, requestCode2);
        } else {
            requestWriteSettingsPermission(requestCode, requestCode2);
        }
    }

    /**
     * The group id selects the action, and the item id carries the row index set in
     * onCreateContextMenu. An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != PAIR_NONE) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // The three sound actions re-check their flags, because each starts the two-step
                // permission chain.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        requestPermissionForTrack(CONTEXT_MENU_RINGTONE, itemId);
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationAllowed) {
                        requestPermissionForTrack(CONTEXT_MENU_NOTIFICATION, itemId);
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmAllowed) {
                        requestPermissionForTrack(CONTEXT_MENU_ALARM, itemId);
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;

                        // Per-row share uses the same text rule as the toolbar share, falling back
                        // to the app name. A missing playlist or item shows an error toast
                        // instead.
                        if (playlist != null) {
                            final AudioItem item2 = playlist.getItem(itemId);
                            if (item2 != null) {
                                String text = buildNowPlayingText(item2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        AppInfo.getAppName(Audio450627.this, lastSelectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_NOW:
                    // Builds a PendingIntent that plays this row of this playlist through
                    // AudioService, carrying the playlist id, the manager prefix and a second
                    // PendingIntent that reloads Audio450627_playlist.json. Each PendingIntent
                    // gets a fresh IdGenerator request code, because intents differing only in
                    // extras would otherwise share one.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            final int requestCode = IdGenerator.next();
                            final Playlist loclPlaylist = playlist;
                            final String artistTitle = audioItem.title;
                            final Intent playPendingIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY",
                                null, this, AudioService.class);
                            playPendingIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", itemId);
                            playPendingIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                            if (loclPlaylist != null) {
                                playPendingIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID",
                                    loclPlaylist.id);
                            }
                            playPendingIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio450627_PlaylistManager.getPrefix());
                            if ((artistTitle != null) && (!artistTitle.isEmpty())) {
                                playPendingIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", artistTitle);
                            }
                            final Intent loadCacheIntent = Audio450627_PlaylistManager.createLoadIntent(Audio450627.this,
                                "Audio450627_playlist.json");
                            playPendingIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio450627.this, IdGenerator.next(), loadCacheIntent, 0));
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playPendingIntent, 0);

                            if (playPending != null) {
                                // A bound cache service gets the download call directly. Otherwise
                                // an explicit DOWNLOAD intent with AUTOPLAY true carries the same
                                // play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPending);
                                } else {
                                    final Intent cacheIntent = new Intent(
                                        "com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                                    // Queue item in cache
                                    cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                                    // Autoplay intent
                                    cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT",
                                        playPending);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio450627");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_TOMORROW:
                    // Queues a download without autoplay, through the bound service or through an
                    // explicit DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            if (audioCacheService == null) {
                                final Intent service = new Intent(
                                    "com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                                startService(service);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_NOW:
                case CONTEXT_MENU_PLAY_FROM:
                    // Both play items start the row through playTrack, like a row tap.
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450627");
                    break;
                case CONTEXT_MENU_REMOVE_PLAY:
                    // Acts only on the row the service is currently on in this playlist, and sends
                    // the service's pause action.
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio450627.this,
                            audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_REMOVE_PAUSE:
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio450627.this,
                            audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_REPLAY:
                    // For the service's current row it seeks to 0 and resets stored progress. For
                    // any other row only stored progress is reset, which needs the cache service.
                    // Rows are redrawn only when something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateUi = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            // Seek track to start position
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            }
                            updateUi = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            updateUi = true;
                        }
                        if (updateUi) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // pendingItem is set before showDialog so onPrepareDialog can start
                            // the fetch for it.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_REMOVE_CACHE:
                    // Deletes the cached file through the bound service, or through an explicit
                    // DELETE intent when unbound.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                final Intent service = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                                startService(service);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio450627_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the local index first, then confirms the row through the adapter and hands this
     * playlist to the service with a PLAY intent for that index. Nothing is sent when the adapter
     * has no item there or the service is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent service = new Intent(audioService.getPlayAction(),
                null, Audio450627.this, audioService.getClass());
            service.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", position);
            startService(service);
            // The title view is dropped so the next title update looks it up again.
            trackTitleView = null;

            // When serviceBound is false it binds again with the same intent, and
            // onServiceConnected refreshes the controls; otherwise they refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450627");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int rowIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(rowIndex)) {
                AudioItem item = playlist.getItem(rowIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, rowIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasPhoneService()) {
                        menu.add(CONTEXT_MENU_RINGTONE, rowIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, rowIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXT_MENU_ALARM, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXT_MENU_SHARE, rowIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != PAIR_NONE) && (pendingRequestCode2 != PAIR_NONE)) {
                    requestSoundPermission(pendingRequestCode, pendingRequestCode2);
                }
            } else {
                pendingRequestCode = PAIR_NONE;
                pendingRequestCode2 = PAIR_NONE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                // The request was canceled, array possibly empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestCode2, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                // The request was canceled, array possibly empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestCode2, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                // The request was canceled, array possibly empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestCode2, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = PAIR_NONE;
        pendingRequestCode2 = PAIR_NONE;
    }

    /**
     * True while the info dialog should show; it survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose metadata came back empty, which skips the fetch next time.
     * It is saved across recreation under LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_INFO) and
     * cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Running info fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is compared against
     * no_track to tell a real title from the idle text, and it is saved across recreation.
     */
    private String statusText;

    private TextView getTrackTitleViewIfNullValue() {
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        return trackTitleView;
    }

    /**
     * statusText is updated first, so the text survives even if the title view cannot be found
     * yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        final TextView textView = getTrackTitleViewIfNullValue();
        if (textView != null) {
            textView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * False for null, so a null uri goes straight to the empty info view without a fetch.
     */
    private boolean isNewBadUrl(String itemUrl) {
        return (itemUrl != null) && (!itemUrl.equals(lastBadUrl));
    }

    /**
     * The dialog work is posted to the main thread through handler. Example: with song title "S",
     * the dialog title becomes the item title, two line separators, then "S". Empty metadata,
     * compared by reference with TrackMetadata.empty(), records the uri as lastBadUrl.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String message;

                    removeDialog(DIALOG_GETTING_INFO);

                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        final String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        message = getString((metadata.status != 0) ? (R.string.metadata_status_online)
                            : (R.string.metadata_status_offline)) +
                            separator + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) +
                            separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        message = "";
                    }

                    trackInfoShoutcast = message;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored. One Toast object is reused, and only its text changes
     * between calls.
     */
    private void showToast(String message) {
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int resourceId = view.getId();
            Intent service;

            if (resourceId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio450627.this, audioService.getClass());
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450627");
                }
            } else if (resourceId == R.id.pause) {
                if (audioService != null) {
                    service = new Intent(audioService.getPauseAction(),
                        null, Audio450627.this, audioService.getClass());
                    startService(service);
                }
            } else if (resourceId == R.id.stop) {
                if (audioService != null) {
                    service = new Intent(audioService.getStopAction(),
                        null, Audio450627.this, audioService.getClass());
                    startService(service);
                }
            } else if (resourceId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    service = new Intent(audioService.getPreviousAction(), null, Audio450627.this,
                        audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resourceId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    service = new Intent(audioService.getNextAction(), null, Audio450627.this,
                        audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resourceId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (resourceId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
