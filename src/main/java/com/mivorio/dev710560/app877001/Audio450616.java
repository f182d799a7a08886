/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService and download
 * state through a bound AudioCacheService. The playlist is built at once from resource arrays or
 * arrives later through Audio450616_PlaylistManager broadcasts, which replace the playlist field
 * and hand it to the service; AudioService broadcasts drive the seek bar, time labels, title and
 * play/pause buttons. onStart binds both services and registers three receivers, onStop undoes
 * each step, and the connection callbacks start autoplay and the cache sync task. Ringtone actions
 * pass through permission requests whose state lives in pendingRequestType and pendingItemIndex.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio450616 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the class; isParentReachable delegates to it with this activity
     * and the "material" tag.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set when the cache service connects; onStop cancels the task and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text given to setTrackTitle. Several handlers compare it with the no_track string to
     * decide whether a new title may replace it, and it survives recreation through the StatusText
     * key.
     */
    private String statusText;
    /**
     * Swatch color used for the music controls background; replaced only when onToolbarSwatchReady
     * gets a value other than -1.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * Set when showRefreshAction runs before the options menu has created refreshItem;
     * onCreateOptionsMenu then expands the action view once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called for AudioService, before the connection arrives, so
     * onStart and playTrack do not bind twice and onStop still unbinds a bind that never
     * connected.
     */
    private boolean serviceBindRequested;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistCacheMonitor pendingLoader;
    private boolean retainingInstance;
    private BlinkTimer blinkTimer;
    private boolean blinkVisible;
    private Toast toast;
    private boolean shareEnabled;
    /**
     * autoPlayTrack holds a track index from the launching intent's AutoPlayTrack extra, or -1;
     * autoPlayPending asks for track 0 instead. Both are consumed by updateAdapter or by the
     * service connection, whichever finds a playlist and a service first.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    /**
     * Ringtone request in progress: type 1, 2 or 3 and the track index, both -1 when none. They
     * carry the request across the confirm dialog, the system settings screen and the permission
     * request.
     */
    private int pendingRequestType;
    private int pendingItemIndex;
    /**
     * Track whose info is being fetched for dialog 3; saved as a Parcelable across recreation so
     * onCreate can treat the fetch as a configuration change.
     */
    AudioItem pendingItem;
    /**
     * Fetch running for pendingItem; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Gate the ringtone, notification and alarm menu entries and their handlers; the constructor
     * sets all three to false.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareMenuEnabled;
    private MenuItem refreshItem;
    private int lastRotation;
    /**
     * True while the track info dialog is meant to be shown; cleared by its OK button or by
     * cancelling, and saved together with the trackInfo fields below.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog, filled by showTrackInfo or the TrackInfoTask listener
     * and read by onPrepareDialog; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose metadata fetch returned null; isNewHtml compares against
     * it so that stream is not fetched again. Declared volatile, so a write is seen by every
     * thread that reads it.
     */
    volatile String lastBadHtml;
    private PlayerType playerMode;
    /**
     * Passed to AppInfo.getAppName when building fallback share text; the constructor sets it to
     * -1.
     */
    int lastStatusCode;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; used to move
     * fetch results and dialog removal onto that thread.
     */
    private final Handler handler;
    /**
     * Tints for the controls: activeColor for buttons and labels, inactiveColor for shuffle and
     * repeat when off. applyThemeColors sets both.
     */
    private int activeColor;
    private int inactiveColor;
    private ServiceConnection cacheConnection;
    private ServiceConnection playbackConnection;
    /**
     * Reschedules itself every 1000 ms while the service is playing and seekBar is set; nulling
     * seekBar in onStop ends the chain.
     */
    private Runnable progressUpdater;

    // Brings the cache state of every playlist track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(); the cache connection sets it right after creating the
         * task. Every read of playlist and services goes through it, from the background thread.
         */
        Audio450616 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            AudioItem track;
            String key;
            CacheItem entry;
            changed = false;
            // The UI thread may replace the playlist field during the pass, so a local copy keeps
            // one list fixed for the whole loop.
            Playlist playlist = this.activity.playlist;
            // Without a playlist or a bound cache service there is nothing to compare, so the pass
            // returns false and the list is not redrawn.
            if ((playlist == null) || (this.activity.audioCacheService == null)) {
                if (playlist != null) {
                    AudioCacheService localAudioCacheService = this.activity.audioCacheService;
                }
            } else {
                // When external storage is not mounted, cacheAllowed is false and every file check
                // below fails, so cached entries are unmarked. downloadAllowed gates restarting
                // QUEUED downloads.
                boolean cacheAllowed = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isOnline();
                // With AudioService bound the pass also reconciles play statuses; the else branch
                // below only checks files.
                if (this.activity.audioService != null) {
                    // curItem is an empty item when the service plays a different playlist, so no
                    // track matches it and no play status is written for this list.
                    boolean isPlayingCurrent = playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem curItem;
                    if (isPlayingCurrent)
                        curItem = this.activity.audioService.getCurrentItem();
                    else
                        curItem = AudioItem.empty();
                    int trackCount = playlist.size();
                    changed = false;
                    // Stops early when cancelled; changed then covers only the tracks already
                    // visited.
                    for (int trackPos = 0; (trackPos < trackCount) && (!isCancelled()); trackPos++) {
                        track = playlist.getItem(trackPos);
                        if (track != null) {
                            // The track uri is the cache key for every lookup and status call
                            // below.
                            key = track.uri;
                            boolean isCurItem = track.matches(curItem);
                            if (this.activity.audioCacheService.hasEntry(key)) {
                                entry = this.activity.audioCacheService.getItem(key);
                                // A track marked cached whose file name is empty or whose file is
                                // gone is unmarked; a file still on disk leaves the entry as it
                                // is.
                                if (entry.cached) {
                                    boolean found = false;
                                    if ((cacheAllowed) && (this.activity.audioCacheService != null) && (entry.fileName != null) && (entry.fileName.length() > 0) && (new File(this.activity.audioCacheService.getFilePath(key)).exists()))
                                        found = true;
                                    if (!found) {
                                        this.activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in state DOWNLOADED but not flagged cached is
                                    // flagged again when its file exists, or reset to NONE when it
                                    // does not; either way the list is redrawn.
                                    boolean found = false;
                                    if ((cacheAllowed) && (this.activity.audioCacheService != null) && (entry.fileName != null) && (entry.fileName.length() > 0) && (new File(this.activity.audioCacheService.getFilePath(key)).exists()))
                                        found = true;
                                    if (found)
                                        this.activity.audioCacheService.setDownloaded(key, true);
                                    else
                                        this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // The state is read from the entry object fetched above. It is not
                                // fetched again after the setDownloaded or setStatus calls made
                                // earlier in this pass.
                                CacheItem.CacheState cacheState = entry.state;
                                // A QUEUED entry resumes downloading only while online, and only
                                // for downloadable tracks that are not live streams; offline it
                                // stays QUEUED.
                                if ((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((track.isDownloadable()) && (!track.type.isLiveStream()))
                                        this.activity.audioCacheService.downloadFile(track.uri);
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (
                                        (!isPlayingCurrent) || (!isCurItem))) {
                                    // A PLAYING or STREAMING status left on any track other than
                                    // the service's current item of this playlist becomes STOPPED.
                                    // For example, if track 2 still says PLAYING but the service
                                    // now plays track 4, track 2 is set to STOPPED here and track
                                    // 4 gets its status just below.
                                    this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs even when the track has no cache entry. The current item's
                            // status comes from the service: STREAMING or PLAYING while playing,
                            // PAUSED while paused, and nothing is written while stopped.
                            if ((isPlayingCurrent) && (isCurItem)) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming())
                                        this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without AudioService only the file checks run; play statuses are left
                    // untouched.
                    int trackCount = playlist.size();
                    changed = false;
                    for (int trackPos = 0; (trackPos < trackCount) && (!isCancelled()); trackPos++) {
                        track = playlist.getItem(trackPos);
                        if (track != null) {
                            key = track.uri;
                            if (this.activity.audioCacheService.hasEntry(key)) {
                                entry = this.activity.audioCacheService.getItem(key);
                                if (entry.cached) {
                                    boolean found = false;
                                    if ((cacheAllowed) && (this.activity.audioCacheService != null) && (entry.fileName != null) && (entry.fileName.length() > 0) && (new File(this.activity.audioCacheService.getFilePath(key)).exists()))
                                        found = true;
                                    // A cached entry whose file is still present needs no change.
                                    if (found)
                                        continue;
                                    this.activity.audioCacheService.setDownloaded(key, false);
                                    changed = true;
                                } else {
                                    // Entries in any state other than DOWNLOADED are skipped here.
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean found = false;
                                    if ((cacheAllowed) && (this.activity.audioCacheService != null) && (entry.fileName != null) && (entry.fileName.length() > 0) && (new File(this.activity.audioCacheService.getFilePath(key)).exists()))
                                        found = true;
                                    if (found)
                                        this.activity.audioCacheService.setDownloaded(key, true);
                                    else
                                        this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }

                }

            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Redraws only when some status changed and the task was not cancelled.
            if ((!isCancelled()) && (changed))
                if (this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the manager's results: a loaded or expanded playlist replaces the playlist field, an
     * absent stored list triggers expansion, and an expansion error collapses the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if ("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or plays the one about to be replaced, so the new list should also become the
                // service's list.
                boolean playing = (Audio450616.this.audioService != null) && ((Audio450616.this.audioService.getPlaylist() == null) || (Audio450616.this.audioService.getPlaylist().isSameAs(Audio450616.this.playlist)));

                // Modes come from getRepeatMode and getShuffleMode, which read preferences first,
                // so the new playlist keeps the user's modes rather than the ones stored with it.
                repeatMode = Audio450616.this.getRepeatMode();
                shuffleMode = Audio450616.this.getShuffleMode();

                // The manager hands its result over through a static holder rather than the
                // intent; null leaves the old playlist in place.
                newPlaylist = Audio450616_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio450616.this.playlist = newPlaylist;
                    Audio450616.this.playlist.repeatMode = repeatMode;
                    Audio450616.this.playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track selected in the new list; the setPlaylist
                    // below repeats the handover when the old list was the service's.
                    Audio450616.this.attachPlaylistToService(Audio450616.this.playlist);

                    Audio450616.this.updateAdapter();
                    Audio450616.this.updateShuffleIndicator(Audio450616.this.getShuffleMode());
                    Audio450616.this.updateRepeatIndicator(Audio450616.this.getRepeatMode());

                    // Writes the loaded list back through the manager, which also makes it the
                    // manager's current playlist.
                    Audio450616.this.savePlaylist();

                    if (playing)
                    {
                        Audio450616.this.audioService.setPlaylist(Audio450616.this.playlist);
                        Audio450616.this.audioService.startPosition = 0;
                    }

                    // Redraws seek bar, times and title from the service state for the new list.
                    Audio450616.this.refreshPlaybackUi();

                    // A paused service keeps the time label blinking after the list is swapped.
                    if ((Audio450616.this.audioService != null) && (Audio450616.this.isPlayingCurrentPlaylist()) && (Audio450616.this.audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (Audio450616.this.blinkTimer != null)
                        {
                            Audio450616.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist: build it from the resource arrays through the manager; its
                // result comes back as PLAYLIST_EXPANDED.
                Audio450616.this.expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED, except nothing is saved here, since
                // expandPlaylist asks the manager to save after expanding, and the playback views
                // are not refreshed.
                boolean playing = (Audio450616.this.audioService != null) && ((Audio450616.this.audioService.getPlaylist() == null) || (Audio450616.this.audioService.getPlaylist().isSameAs(Audio450616.this.playlist)));

                repeatMode = Audio450616.this.getRepeatMode();
                shuffleMode = Audio450616.this.getShuffleMode();

                newPlaylist = Audio450616_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio450616.this.playlist = newPlaylist;
                    Audio450616.this.playlist.repeatMode = repeatMode;
                    Audio450616.this.playlist.shuffleMode = shuffleMode;

                    Audio450616.this.attachPlaylistToService(Audio450616.this.playlist);

                    Audio450616.this.updateAdapter();

                    Audio450616.this.updateShuffleIndicator(Audio450616.this.getShuffleMode());
                    Audio450616.this.updateRepeatIndicator(Audio450616.this.getRepeatMode());

                    if (playing)
                    {
                        Audio450616.this.audioService.setPlaylist(Audio450616.this.playlist);
                        Audio450616.this.audioService.startPosition = 0;
                    }

                }

                // Runs whether or not a playlist came back, ending the refresh indicator started
                // by expandPlaylist.
                Audio450616.this.hideRefreshAction();
            }
            else if ("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING changes the
                // screen, by collapsing the refresh indicator.
                String errorName = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
                if (errorName != null)
                {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorName);
                    switch (error)
                    {
                    case ERROR_EXPANDING:
                        Audio450616.this.hideRefreshAction();
                        break;
                    default:
                        break;
                    }

                }

            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the player controls and the track rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service plays another playlist or either side
            // is absent, so another screen's playback does not change these controls.
            if (!Audio450616.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                String state = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and rewinds the seek bar and time label to
                    // zero before the duration is known.
                    case Preparing:
                        if (Audio450616.this.audioService != null) {
                            Audio450616.this.setTrackTitle(Audio450616.this.audioService.getNowPlayingText());
                        }
                        Audio450616.this.updatePlayPauseButtons(true);
                        Audio450616.this.resetBlink();
                        if (Audio450616.this.seekBar != null) {
                            Audio450616.this.seekBar.setProgress(0);
                        }
                        Audio450616.this.setCurrentTime("0:00");
                        break;
                    // seekBar may be null after onStop, so it is looked up again. The title is
                    // cleared unless it already shows no_track, which keeps that text on screen.
                    case Stopped:
                        if (Audio450616.this.seekBar == null) {
                            Audio450616.this.seekBar = (SeekBar) Audio450616.this.findViewById(R.id.seekbar);
                        }
                        if (Audio450616.this.seekBar != null) {
                            Audio450616.this.seekBar.setProgress(0);
                        }
                        Audio450616.this.setCurrentTime("0:00");
                        Audio450616.this.updatePlayPauseButtons(false);
                        Audio450616.this.resetBlink();
                        if (Audio450616.this.statusText != null) {
                            if (!Audio450616.this.statusText.equals(Audio450616.this.getString(R.string.no_track))) {
                                Audio450616.this.setTrackTitle("");
                            }
                        }
                        break;
                    // refreshPlaybackUi reads the duration and position and schedules
                    // progressUpdater.
                    case Playing:
                        Audio450616.this.refreshPlaybackUi();
                        Audio450616.this.updatePlayPauseButtons(true);
                        Audio450616.this.resetBlink();
                        break;
                    // Paused starts blinking the current time label; the other states stop it
                    // through resetBlink.
                    case Paused:
                        Audio450616.this.updatePlayPauseButtons(false);
                        if (Audio450616.this.blinkTimer != null) {
                            Audio450616.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so the per-track play status follows the
                // service. recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = Audio450616.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio450616.this.seekBar != null) {
                    // The position extra defaults to 0; the label text comes from TimeFormatter
                    // for the same value.
                    int position = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    Audio450616.this.seekBar.setProgress(position);
                    Audio450616.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
                // An empty title falls back to no_track. While stopped, a non-empty title is
                // blanked unless the label already shows no_track; for example, after Stopped
                // cleared the label, a late title broadcast leaves it empty.
                if (title == null || title.length() == 0) {
                    title = Audio450616.this.getString(R.string.no_track);
                } else {
                    if (Audio450616.this.audioService != null && Audio450616.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio450616.this.statusText != null && !Audio450616.this.statusText.equals(Audio450616.this.getString(R.string.no_track))) {
                        title = "";
                    }
                }
                Audio450616.this.setTrackTitle(title);
            } else if ("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio450616.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Builds the share text for one track, formatted into the listening_to string. For example,
     * title "Song", album "A", no artist and year "1999" give "Song (A, 1999)"; a shareable url
     * would follow after a space. Without a title the url alone is the label, and no metadata is
     * added. A null item, or one with an empty label, returns an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String label = "";
        if (item != null) {
            boolean hasMetadata;
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            } else {
                label = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    hasMetadata = true;
                } else {
                    hasMetadata = false;
                }
                if (hasMetadata) {
                    label = label + " (";
                    if (haveAlbum) {
                        label = label + album;
                        if (haveArtist) {
                            label = label + ", " + artist;
                        }
                        if (haveYear) {
                            label = label + ", " + year;
                        }
                    } else if (haveArtist) {
                        label = label + artist;
                        if (haveYear) {
                            label = label + ", " + year;
                        }
                    } else if (haveYear) {
                        label = label + year;
                    }
                    label = label + ")";
                }
                if (item.isShareable()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Second step of the ringtone chain, after write-settings access. Type 1, 2 or 3 maps to
     * ringtone type 1, 2 or 4 in setRingtoneFromItem. Without WRITE_EXTERNAL_STORAGE it asks for
     * it, first through a confirm dialog when the system wants a rationale; with it, the sound is
     * set at once.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        // Stored first so the dialog callback and onRequestPermissionsResult can find the request
        // after this method returns.
        pendingRequestType = type;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button and -2 the negative one; only the positive one
                        // goes on to the system request, every other choice drops the pending
                        // request.
                        switch (which) {
                            case -2:
                                Audio450616.this.pendingRequestType = -1;
                                Audio450616.this.pendingItemIndex = -1;
                                return;
                            case -1:
                                // pendingRequestType is the request code, so
                                // onRequestPermissionsResult gets the type back as requestCode.
                                ActivityCompat.requestPermissions(Audio450616.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio450616.this.pendingRequestType);
                                return;
                            default:
                                Audio450616.this.pendingRequestType = -1;
                                Audio450616.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio450616.this.pendingRequestType = -1;
                        Audio450616.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // type is the request code; onRequestPermissionsResult's cases 1 to 3 match it.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission already held: for example type 3 and track 5 set track 5 as alarm sound (4).
        // Other types do nothing.
        switch (type) {
            case 1:
                setRingtoneFromItem(trackIndex, 1);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, 2);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared once handled so a later permission result cannot reuse it.
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the manager to load the saved json file; the result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate and onRestart pass 86400000 ms, one day, and onCreate passes 0
     * after a configuration change.
     */
    private void loadPlaylist(long ageMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.action.LOAD", null, this, Audio450616_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450616_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * Final step of a live stream info fetch. Clears the pending fetch, then on the handler's
     * thread removes the progress dialog, fills the trackInfo fields and shows dialog 2, which
     * onPrepareDialog fills from those fields.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        final TrackMetadata trackMetadata = metadata;
        final AudioItem audioItem = item;
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String separator;
                    Audio450616.this.removeDialog(3);
                    String shoutcast = "";
                    // TrackMetadata.empty() is passed when the fetch was skipped; like a failed
                    // fetch, it yields the item title alone and no listener section.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        separator = System.getProperty("line.separator");
                        // With a song title the two parts are separated by two line separators,
                        // e.g. item title "Radio" and song "Live" give "Radio", a blank line, then
                        // "Live".
                        Audio450616.this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + trackMetadata.getSongTitle() : audioItem.title;
                        // Five lines joined by the line separator: online or offline from status
                        // (nonzero counts as online), current and unique listeners, peak
                        // listeners, max listeners and bitrate.
                        shoutcast = Audio450616.this.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio450616.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)}) + separator + Audio450616.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}) + separator + Audio450616.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}) + separator + Audio450616.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)});
                    } else {
                        Audio450616.this.trackInfoTitle = audioItem.title;
                    }
                    Audio450616.this.trackInfoShoutcast = shoutcast;
                    // Cleared so onPrepareDialog hides the artist, album and year sections for
                    // streams.
                    Audio450616.this.trackInfoArtist = "";
                    Audio450616.this.trackInfoAlbum = "";
                    Audio450616.this.trackInfoYear = "";
                    Audio450616.this.trackInfoDescription = audioItem.description;
                    Audio450616.this.trackInfoScrollY = 0;
                    Audio450616.this.showingTrackInfo = true;
                    Audio450616.this.showDialog(2);
                    // A failed fetch (null) marks this url, so the next request skips the fetch.
                    if (trackMetadata == null && Audio450616.this.isNewHtml(audioItem.uri)) {
                        Audio450616.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            // Switching on shuffles the list at once; switching off only sets the mode and leaves
            // the order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist playingPlaylist = null;
        if (this.audioService != null)
            playingPlaylist = this.audioService.getPlaylist();

        if (playingPlaylist != null)
        {
            playingPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it is not already in the same order as this
            // screen's list, so a list sharing the order just produced keeps it.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!playingPlaylist.hasSameOrder(this.playlist))))
                playingPlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously; getSavedShuffleMode reads this key, which then wins
                // over the playlist's own mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }

        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it activeColor; SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            int color = this.inactiveColor;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;
            case SHUFFLE:
                color = this.activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor, ALL_TRACKS the same icon in activeColor, and
     * ONE_TRACK the repeat-one icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color = this.inactiveColor;
            switch (repeatMode)
            {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = this.activeColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service first, then to this playlist, the indicator and the
     * REPEAT_MODE preference, which getRepeatMode reads back ahead of the playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }

        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service plays
     * this playlist. Visibility 8 is GONE and 0 is VISIBLE. The buttons are looked up on first
     * use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hidePlay = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            hidePlay = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (hidePlay) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (hidePlay) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False for null and for the uri stored in lastBadHtml, so a live stream whose fetch failed
     * once is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * First step of the ringtone chain where write-settings access is lacking. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues to
     * requestStoragePermission; the negative button, any other choice or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRequestType = type;
        this.pendingItemIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio450616.this.pendingRequestType = -1;
                        Audio450616.this.pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                        Audio450616.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio450616.this.pendingRequestType = -1;
                        Audio450616.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio450616.this.pendingRequestType = -1;
                Audio450616.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Reuses one Toast, created with empty text and short length (0), so each message replaces the
     * text of the last one. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * A swatch of -1 leaves the controls background alone; toolbarColor2 goes on to
     * applyThemeColors, where -1 means the theme's colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor2) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarColor2);
    }

    /**
     * Takes activeColor from statusTextColor, or from the toolbar theme's text color when it is
     * -1, then derives inactiveColor through the theme's secondary color. Without a toolbar_theme
     * attribute activeColor keeps its value and inactiveColor equals it. Play, pause, prev, next,
     * title and both time labels get the active tint; shuffle and repeat start inactive until
     * their update methods re-tint them.
     */
    private void applyThemeColors(int statusTextColor) {
        if (statusTextColor == -1) {
            int toolbarStyleId2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleId2 != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId2));
            }
        } else {
            this.activeColor = statusTextColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarStyleId3 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleId3 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId3), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order, each failure ending with a long toast: external storage mounted, a
     * playlist, a valid index, not a live stream, and for a ringtone (1) isNotGsmPhone true.
     * Passing all of them starts SetRingtoneService with the item, the playlist key as folder and
     * the type. setAs is 1, 2 or 4.
     */
    private void setRingtoneFromItem(int position, int setAs)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(setAs) }), 1).show();
            return;
        }

        if (this.playlist != null)
        {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position))
            {
                item = this.playlist.getItem(position);
            }

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(setAs) }), 1).show();
                    return;
                }

                // isNotGsmPhone returns false only when the device reports phone type 0; then only
                // a ringtone (setAs 1) is refused, while notification and alarm sounds go ahead.
                boolean isWifi = !isNotGsmPhone();

                if ((isWifi) && (setAs == 1))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    return;
                }

                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", this.playlist.key);
                i.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", setAs);
                startService(i);
                return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            return;
        }

        Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * 1, 2 and 4 name ringtone, notification and alarm sound; any other value throws
     * IllegalArgumentException. Every caller in this class passes one of these three.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected and its item id carries
     * the track position. Nothing is added for an invalid position. Track info (group 6) needs a
     * non-null item, the ringtone entry (1) also needs isNotGsmPhone, and the other entries depend
     * only on their enabled flags.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isNotGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * statusText is stored even when the view is not found, so saved state and later comparisons
     * see the new title.
     */
    private void setTrackTitle(String newTitle) {
        this.statusText = newTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(newTitle);
        }
    }

    /**
     * Sets the manager's current playlist to one built from an expander carrying only key, modes
     * and owner, then starts EXPAND with the ids of the four resource arrays; the manager saves to
     * the json file afterwards and reports PLAYLIST_EXPANDED or ERROR. The refresh indicator is
     * shown until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio450616_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio450616/playlist_16";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio450616_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450616_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450616_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450616_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450616_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450616_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls back to the
     * saved row. Autoplay needs both playlist and service: autoPlayTrack wins over
     * autoPlayPending, and either plays only if the service is stopped, or paused on another
     * playlist. For example, autoPlayTrack 3 with the service paused on this playlist plays
     * nothing but still resets to -1.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio450616));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playingNotify = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingNotify)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean playingNotify2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingNotify2)) {
                        playTrack(0);
                    }
                } else {
                    // No autoplay request: autoPlayPending stays as it is.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file in private mode (0) holding REPEAT_MODE and PLAYLIST_MODE; the list
     * position lives in the activity's own preferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", 0);
    }

    /**
     * Saved value first. Since getSavedRepeatMode supplies OFF for an absent key, the playlist,
     * service and OFF fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode; an absent key yields SEQUENTIAL from the preferences lookup.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Reads listIndex from the activity's own preferences, defaulting to 0, and scrolls there;
     * called after every adapter update.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex2 = listIndex == -1 ? 0 : listIndex;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex2);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist is the same as this one; the
     * controls use it to decide whether to act on the service or only on the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but 0, the no-phone
     * type.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Only the "mounted" state counts; read-only and every other state return false.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Also clears the deferred request, so a menu built afterwards starts collapsed.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * seekBar is looked up on each call because onStop nulls it. Without the service, or with
     * another playlist playing, every control shows the idle state. Otherwise the bar takes the
     * duration as its max, a position of -1 shows as 0:00, and progressUpdater is scheduled one
     * second out while playing.
     */
    private void refreshPlaybackUi() {
        String timeText;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // recyclerView is expected to be set by onCreate.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's text replaces the title only when no title was set or it shows
                // no_track, so an error or blank title set by a broadcast stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int totalDuration = this.audioService.getDuration();
                setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A fresh listener is set on each call. A user drag seeks the service only while it
            // plays this playlist; the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio450616.this.audioService != null) {
                        if (Audio450616.this.isPlayingCurrentPlaylist()) {
                            Audio450616.this.audioService.seekTo(progress);
                        }
                        Audio450616.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the playing track selected.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // With no playlist in the service the new list is handed over directly; the block below
        // runs only when the service already holds one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = this.audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.checkIntegrity();
                // When the service's list does not match this.playlist but is the same playlist as
                // newPlaylist, the playing track is located again: the service list's index is
                // kept if its item is the service's current item, otherwise newPlaylist is
                // searched by item and then by uri. For example, service index -1 with the current
                // item at position 7 of newPlaylist makes 7 current.
                if (!playingPlaylist.matches(this.playlist)) {
                    // A service playing an unrelated playlist is left alone.
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playingTrack = playingPlaylist.getCurrentIndex();
                    if (playingTrack == -1 || !AudioItem.areSame(playingPlaylist.getItem(playingTrack), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            playingTrack = newPlaylist.indexOf(audioItem);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }
                // Copied whenever the service already had a playlist and the method did not return
                // early.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The manager reads the list from its static current playlist, so that is set before the
     * service starts; the result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.action.SAVE", null, this, Audio450616_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450616_playlist.json");
        Audio450616_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Play hands this playlist to the service and sends the play action with the list's current
     * index, or 0 without a list. Prev and next act on the service only while it plays this
     * playlist; otherwise they move the local cursor and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450616");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode curMode = getRepeatMode();
                switch (curMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id the action; an id of -1 or an unknown group
     * goes to the superclass. Every known group returns true even when its conditions fail and
     * nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone-type actions need write-settings access first; with it the chain
                    // moves straight to the storage permission.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                            break;
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                            break;
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                            break;
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                            break;
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        // Share builds the text with buildNowPlayingText and falls back to
                        // listening_to with the app name when that is empty.
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(trackIndex);
                            if (item2 != null) {
                                String name = buildNowPlayingText(item2);
                                if (name.length() == 0) {
                                    name = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.lastStatusCode)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", name);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // onPrepareDialog for dialog 3 starts the fetch for pendingItem.
                            this.pendingItem = selectedItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem(trackIndex);
                        // Group 11 downloads the track and plays it when done. The play request
                        // travels as a PendingIntent, along with a PendingIntent that reloads the
                        // playlist from the json file; each gets its own IdGenerator request code,
                        // since the system reuses a PendingIntent whose intent and request code
                        // are equal.
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playingPlaylist = this.playlist;
                            String title = item3.title;
                            Intent playIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                            if (playingPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", playingPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX", Audio450616_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio450616_PlaylistManager.createLoadIntent(this, "Audio450616_playlist.json");
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // Without a bound cache service the download is started through an
                                // intent; otherwise the bound service is called directly.
                                if (this.audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", item3.uri);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                } else {
                                    this.audioCacheService.download(item3.uri, false, true, pendingIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio450616");
                                break;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                break;
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item4 = this.playlist.getItem(trackIndex);
                        // Group 12 is the same download without autoplay.
                        if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent downloadIntent2 = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent2.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", item4.uri);
                                downloadIntent2.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                                startService(downloadIntent2);
                                break;
                            } else {
                                this.audioCacheService.downloadFile(item4.uri);
                                break;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel needs the bound cache service; when it is not bound nothing is done.
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        AudioItem item5 = this.playlist.getItem(trackIndex);
                        if (item5 != null) {
                            this.audioCacheService.cancelDownload(item5.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450616");
                    break;
                case 16:
                    // Pause and stop (16, 17) act only on the service's current track of this
                    // playlist, and turn off autoplay first.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Group 18 rewinds to 0: the service's current track is sought back and its
                    // cached progress reset, while any other track only gets its cached progress
                    // reset. The rows are redrawn when something was reset.
                    if (this.audioService != null && this.playlist != null) {
                        boolean stopped = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            stopped = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                            stopped = true;
                        }
                        if (stopped) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    // Group 19 deletes the cached file, through an intent when the cache service
                    // is not bound.
                    if (this.playlist != null) {
                        AudioItem item6 = this.playlist.getItem(trackIndex);
                        if (item6 != null) {
                            if (this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", item6.uri);
                                startService(deleteIntent);
                                break;
                            } else {
                                this.audioCacheService.deleteCachedFile(item6.uri);
                                break;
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
        return getString(R.string.Audio450616_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stops blinking and leaves the time label visible, so stopping while it is hidden does not
     * leave it invisible. Does nothing until currentTimeView has been looked up.
     */
    private void resetBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the player controls, wires the buttons, restores dialog and title state, then gets
     * the playlist either from resources at once or from the manager asynchronously. Services are
     * bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio450616_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton button2 = (ImageButton) findViewById(R.id.next);
        if (button2 != null) {
            button2.setOnClickListener(this);
        }
        ImageButton button3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button3 != null) {
            button3.setOnClickListener(this);
        }
        ImageButton button4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button4 != null) {
            button4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so it can skip resizing itself on
        // adapter changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean configChange = false;
        // configChange becomes true when the track info dialog was showing or its fetch was
        // pending; loadPlaylist then gets a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            configChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = configChange;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                configChange = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A track index to play once list and service are ready, or -1.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not loading or expanding, an expandable one is loaded from the json
        // file and arrives later as PLAYLIST_LOADED. Otherwise the list is built synchronously from
        // the resource arrays.
        if (!Audio450616_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio450616_track_types, R.array.Audio450616_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !configChange ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio450616/playlist_16";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio450616_track_files, R.array.Audio450616_track_titles, R.array.Audio450616_track_descriptions, R.array.Audio450616_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // Without expansion the list is built synchronously from the four resource arrays
                // with the stored modes and shown at once.
                this.playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // The manager is already busy, so its broadcast will bring the list. Without saved
            // state the flags are recomputed; with it they came from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio450616_track_types, R.array.Audio450616_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio450616_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 takes the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 inflates a fresh info view and keeps it in trackInfoView for onPrepareDialog;
     * closing it clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops pendingTask and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int dlgId) {
        android.support.v7.app.AlertDialog.Builder builder;
        ProgressDialog progress;
        switch (dlgId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio450616.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio450616.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio450616.this.pendingTask != null) {
                            Audio450616.this.pendingTask.cancel(true);
                            Audio450616.this.pendingTask = null;
                            Audio450616.this.pendingItem = null;
                            Audio450616.this.removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(dlgId);
        }
    }

    /**
     * Share is kept and always shown as an action (2) when shareMenuEnabled is set. The refresh
     * item is kept only when needRefreshAction is set, and a refresh requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Refresh saves the row position and re-expands from resources. Shuffle items report false
     * after acting, so the superclass also sees them; repeat items report handled only when there
     * is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio450616");
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                consumed = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                consumed = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                consumed = false;
                if (this.playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                consumed = false;
                if (this.playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                consumed = false;
                if (this.playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.share:
                // Share text comes from the service while it is prepared, else from the playlist's
                // current item. For example, now playing text "Song" with a shareable item at uri
                // u gives listening_to("Song") followed by a space and u. An empty result falls
                // back to the app name.
                String sharedText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }
                        sharedText = sharedText + item2.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    sharedText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.lastStatusCode)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", sharedText);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.stop:
                consumed = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first visible row and player state are written on every pause; restoreListPosition
        // reads the row back.
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section is hidden when its text is null or empty. For dialog 3, the
     * lookup starts for pendingItem: live streams go through MetadataFetchTask, assets through
     * AssetInfoTask, and anything else through StreamInfoTask. Without an item, the progress
     * dialog is removed right away.
     */
    @Override
    protected void onPrepareDialog(int dlgId, Dialog dialog) {
        super.onPrepareDialog(dlgId, dialog);
        if (dlgId == 2) {
            // Filled only while showingTrackInfo is set and the view exists; an empty title shows
            // track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                // Heading, rule and text of each section share one visibility: 8 (GONE) for empty
                // text, 0 (VISIBLE) otherwise.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistUnderline = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumUnderline = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearUnderline = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastUnderline = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionUnderline = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionUnderline != null) {
                    descriptionUnderline.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(0);
                    // Posted so the saved scroll is applied after the dialog has been laid out,
                    // when the ScrollView has content to scroll.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio450616.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        if (dlgId == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // isNewHtml false means this stream's fetch returned nothing before, so the
                    // dialog opens at once with empty metadata.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata metadata) {
                                Audio450616.this.showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(listener);
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoTask.Listener listener2 = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfoReady(String title, String album, String artist, String year) {
                        Audio450616.this.pendingTask = null;
                        Audio450616.this.pendingItem = null;
                        Audio450616.this.removeDialog(3);
                        // Falls back to the item's own title when the file reports none.
                        Audio450616.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        Audio450616.this.trackInfoAlbum = album;
                        Audio450616.this.trackInfoArtist = artist;
                        Audio450616.this.trackInfoYear = year;
                        Audio450616.this.trackInfoShoutcast = "";
                        Audio450616.this.trackInfoDescription = item.description;
                        Audio450616.this.trackInfoScrollY = 0;
                        Audio450616.this.showingTrackInfo = true;
                        Audio450616.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener2);
                    this.pendingTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        // The asset path is the playlist key as folder plus the uri; e.g. key
                        // "Audio450616/playlist_16" and uri "a.mp3" give
                        // "Audio450616/playlist_16/a.mp3". Without a key the uri is used alone.
                        String folder = this.playlist != null ? this.playlist.key : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        AssetFileDescriptor assetFD = getAssets().openFd(assetPath);
                        assetInfoTask.execute(new AssetFileDescriptor[]{assetFD});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio450616.this.showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset files go to StreamInfoTask with their uri, sharing the same listener
                // as assets.
                StreamInfoTask metadataFetchTask = new StreamInfoTask(listener2);
                this.pendingTask = metadataFetchTask;
                metadataFetchTask.execute(new String[]{item.uri});
                return;
            }
            // With no item the empty progress dialog is removed through the handler, after
            // showDialog returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio450616.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                MenuItem menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu2 = repeatMode.getSubMenu();
            if (submenu2 != null) {
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (curRepeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem2 = submenu2.findItem(menuId);
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types; a grant (0) sets the sound for
        // pendingItemIndex with type 1, 2 or 4, and a denial does nothing. The pending request is
        // cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: status EXPANDED re-expands from resources, SAVED
        // reloads from the json file with a one-day max age, and any other status leaves the list
        // alone.
        if (this.playlistExpandable) {
            AdLoader.reset();
            switch (Audio450616_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    return;
                case SAVED:
                    loadPlaylist(86400000L);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll is read from the live view only while the info dialog is shown; otherwise no
     * scroll key is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only while a fetch is running.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with flag 1 (BIND_AUTO_CREATE) and AudioCacheService, registers the three
     * receivers with LocalBroadcastManager, and redraws the controls. Each bind and registration
     * is guarded so a repeated call does not do it twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, 1);
        }
        if (!this.cacheBound) {
            // cacheBound comes from bindService's result, so a failed bind is tried again on the
            // next onStart.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev710560.app877001.Audio450616.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Redraws from whatever service reference is held; onServiceConnected redraws again when
        // the bind completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out before the screen stops, unless the manager is
        // saving or expanding.
        if (this.playlistExpandable && !Audio450616_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // onServiceConnected starts the blink again after onStart binds.
        resetBlink();
        // Unbinds also when the bind was requested but never connected.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views nulled here are looked up again on next use; with seekBar null, progressUpdater
        // stops rescheduling itself.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info fetch and drops the service reference before the activity
        // goes away.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Moves the list cursor first, then looks the item up through the adapter; with no item or no
     * service nothing is sent. The play intent carries the index. When the service is not bound
     * yet it is bound with the same intent and the redraw waits for onServiceConnected.
     */
    private void playTrack(int index) {
        Playlist currentPlaylist = this.playlist;
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.playbackConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio450616");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. With access
        // granted and a request pending, the chain continues to the storage permission; without
        // access the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestType == -1 || this.pendingItemIndex == -1)) {
                    requestStoragePermission(this.pendingRequestType, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets defaults and builds the two service connections, the progress updater and the blink
     * timer. Both colors start equal until applyThemeColors replaces them; autoPlayTrack -1 means
     * no autoplay.
     */
    public Audio450616() {
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.toast = null;
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
        this.playerMode = PlayerType.STREAM;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.handler = new Handler();
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service; refreshPlaybackUi runs as soon as
                // it is stored.
                Audio450616.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio450616.this.serviceBound = true;
                Audio450616.this.refreshPlaybackUi();
                if (Audio450616.this.audioService != null && Audio450616.this.isPlayingCurrentPlaylist() && Audio450616.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio450616.this.blinkTimer != null) {
                        Audio450616.this.blinkTimer.start();
                    }
                }
                // A service with no list or an empty one takes this playlist; a service already
                // holding the same playlist lends its object, so screen and service share one
                // cursor.
                if (!(Audio450616.this.playlist == null || Audio450616.this.audioService == null)) {
                    Playlist playingPlaylist = Audio450616.this.audioService.getPlaylist();
                    if (playingPlaylist == null || playingPlaylist.size() == 0) {
                        Audio450616.this.audioService.setPlaylist(Audio450616.this.playlist);
                        Audio450616.this.audioService.startPosition = 0;
                        Audio450616.this.audioService.setAutoPlay(false);
                    } else if (Audio450616.this.playlist.isSameAs(playingPlaylist)) {
                        Audio450616.this.playlist = playingPlaylist;
                        Audio450616.this.audioService.startPosition = 0;
                        Audio450616.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio450616.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                    // Autoplay follows updateAdapter's rule: play only if the service is stopped,
                    // or paused on another playlist. The request is consumed either way.
                    boolean sameList = Audio450616.this.playlist.isSameAs(Audio450616.this.audioService.getPlaylist());
                    boolean canPlay = Audio450616.this.audioService.isStopped() || (Audio450616.this.audioService.isPaused() && !sameList);
                    if (Audio450616.this.autoPlayTrack >= 0) {
                        if (canPlay) {
                            Audio450616.this.playTrack(Audio450616.this.autoPlayTrack);
                        }
                        Audio450616.this.autoPlayTrack = -1;
                        Audio450616.this.autoPlayPending = false;
                    } else if (Audio450616.this.autoPlayPending) {
                        if (canPlay) {
                            Audio450616.this.playTrack(0);
                        }
                        Audio450616.this.autoPlayPending = false;
                    }
                }
                // Indicators are redrawn because a mode may come from the service when no
                // preferences object is available.
                Audio450616.this.updateShuffleIndicator(Audio450616.this.getShuffleMode());
                Audio450616.this.updateRepeatIndicator(Audio450616.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio450616.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Opens the audio_cache.dat file, merges Audio450616_cache.dat into it through
                // mergeAndDelete, then starts a CacheSyncTask to reconcile track statuses with the
                // files.
                Audio450616.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio450616.this.cacheBound = true;
                Audio450616.this.audioCacheService.openFile("audio_cache.dat");
                Audio450616.this.audioCacheService.mergeAndDelete("Audio450616_cache.dat");

                Audio450616.this.cacheSyncTask = new CacheSyncTask();
                Audio450616.this.cacheSyncTask.activity = Audio450616.this;
                Audio450616.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio450616.this.cacheBound = false;
                Audio450616.this.pendingLoader = null;
            }
        };
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio450616.this.audioService != null) {
                    if (Audio450616.this.seekBar != null) {
                        // A position of -1 is written to the bar as it is, while the label shows
                        // 0:00.
                        int position = Audio450616.this.audioService.getPosition();
                        if (position != -1) {
                            Audio450616.this.seekBar.setProgress(position);
                            Audio450616.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio450616.this.seekBar.setProgress(position);
                            Audio450616.this.setCurrentTime("0:00");
                        }
                        if (Audio450616.this.audioService.isPlaying()) {
                            Audio450616.this.seekBar.postDelayed(Audio450616.this.progressUpdater, 1000);
                        }
                    }
                }
            }
        };
        // Toggles the current time label while playback is paused.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each run flips blinkVisible, alternating VISIBLE (0) and INVISIBLE (4);
                // INVISIBLE keeps the label's space, so the layout does not shift.
                if (Audio450616.this.currentTimeView != null) {
                    if (Audio450616.this.blinkVisible) {
                        Audio450616.this.currentTimeView.setVisibility(0);
                    } else {
                        Audio450616.this.currentTimeView.setVisibility(4);
                    }
                    Audio450616.this.blinkVisible = !Audio450616.this.blinkVisible;
                }
            }
        });
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.lastRotation = -1;
        this.lastStatusCode = -1;
        this.autoPlayTrack = -1;
    }
}
