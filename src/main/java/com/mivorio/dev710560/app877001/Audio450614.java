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
import com.mivorio.dev710560.app877001.CacheItem.CacheState;
import com.mivorio.dev710560.app877001.Playlist.AdvanceReason;
import com.mivorio.dev710560.app877001.Playlist.LoadMode;
import com.mivorio.dev710560.app877001.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app877001.Playlist.RepeatMode;
import com.mivorio.dev710560.app877001.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio450614 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean featureEnabled = true;

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent with
     * the "material" tag can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Receives the player's local broadcasts, registered in onStart for five actions. Every
     * broadcast is dropped unless the player's playlist is the same as this screen's, so playback
     * started from another playlist never moves these controls, the title or the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra carries the name of a PlaybackState constant; PlaybackState.valueOf
            // turns it back into the enum and throws if the extra is missing or names no constant.
            if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                PlaybackState playbackState = PlaybackState.valueOf(state);

                switch (playbackState) {
                    // A new track is being prepared: the player's now-playing text becomes the
                    // title, the pause button shows, any pause blink stops, and the seek bar and
                    // time are set back to zero before the first position broadcast arrives.
                    case Preparing:
                        if (player != null) {
                            setTitle(player.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // onStop clears seekBar, so the view is looked up again here before it is
                    // reset; without this a stop broadcast after a restart would leave the bar at
                    // its old position.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        // The title is blanked only when it does not already read as the no-track
                        // text, so the no-track message that updatePlaybackUi sets stays on screen
                        // after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;

                    // updatePlaybackUi reads duration and position from the player, sets the title
                    // if none is shown, and restarts the once-a-second progressUpdater, so playing
                    // again after a pause picks up where the bar stopped.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;

                    // A pause starts the blinker, which flashes the current time; the Preparing,
                    // Stopped and Playing branches end it through resetStatusBlink, which also
                    // leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }     // switch (playbackState)

                // Each state change redraws every row, so per-row play and pause indicators in the
                // adapter follow the player whatever the new state is.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position extra is in the same units as the seek bar's maximum, which
            // updatePlaybackUi takes from player.getDuration; a missing extra reads as 0.
            if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            // An empty or missing text turns into the no-track string. When a real text arrives
            // while the player is stopped, it is replaced by a blank unless the title already
            // reads no-track, matching what the Stopped branch does to the title.
            if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");

                if (text == null || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (player != null && player.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitle(text);
                return;
            }

            if ("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)) {
                return; // Nothing to do
            }

            // A missing error message leaves the current title as it is; otherwise the message
            // replaces the title until the next state or text broadcast overwrites it.
            if ("com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; both are
     * accepted and dropped here without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED swap in the manager's current
     * playlist while keeping this screen's shuffle and repeat modes; NOT_LOADED falls back to
     * expanding a fresh playlist; SAVED needs nothing; ERROR only stops the refresh spinner when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember whether we are currently playing the active playlist
                boolean playingActivePlaylist = ((player != null) && (player.getPlaylist() == null || player.getPlaylist().isSameAs(playlist)));

                // Save the repeat and shuffle modes from those in the playlist
                RepeatMode savedRepeatMode = currentRepeatMode();
                ShuffleMode savedShuffleMode = currentShuffleMode();

                // The manager hands back the playlist it just loaded as a static current playlist;
                // when it is null the old playlist, adapter and player are all left as they were.
                Playlist newPlaylist = Audio450614_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The modes were read before this assignment because currentRepeatMode and
                    // currentShuffleMode fall back to the playlist field, which changes here; the
                    // loaded list then takes on the modes in force before the load.
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Runs before the adapter is refreshed, so the player's current track index is
                    // carried onto the new list and the player is given the new list before
                    // refreshAdapter checks whether to auto-play.
                    updateActivePlaylistFromUpdated(playlist);

                    // refreshAdapter builds or updates the adapter, restores the saved scroll row,
                    // and may start a pending auto-play track now that both the playlist and the
                    // player may be present.
                    refreshAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Save the newly updated playlist to storage
                    savePlaylist();

                    // If we were playing the active playlist (before the update), hand
                    // the updated playlist to the player
                    if (playingActivePlaylist) {
                        // playingActivePlaylist was taken before the swap and is also true when
                        // the player had no playlist at all, so such a player is handed the new
                        // list; startPosition is reset to 0 each time a list is handed over in
                        // this class.
                        player.setPlaylist(playlist);
                        player.startPosition = 0;
                    }

                    // Redraws the seek bar, times, title and buttons against the new playlist,
                    // which may now match or no longer match the player's.
                    updatePlaybackUi();

                    if (player != null) {
                        // Paused playback of this playlist starts the blinker, matching the Paused
                        // branch of AudioServiceReceiver.
                        if (isPlayingThisPlaylist() && player.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

                return;
            }

            // The manager could not give back a saved playlist, so a new one is built from the
            // resource arrays by expandPlaylist, which also shows the refresh spinner until the
            // reply comes.
            if ("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same swap as PLAYLIST_LOADED, with two differences: no save is started here, because
            // the expand intent already asks the manager to save after expanding, and the refresh
            // spinner started by expandPlaylist is hidden afterwards.
            if ("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember whether we are currently playing the active playlist
                boolean playingActivePlaylist = (player != null && (player.getPlaylist() == null || player.getPlaylist().isSameAs(playlist)));

                // Save the repeat and shuffle modes from those in the playlist
                RepeatMode savedRepeatMode = currentRepeatMode();
                ShuffleMode savedShuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio450614_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateActivePlaylistFromUpdated(playlist);

                    refreshAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (playingActivePlaylist) {
                        player.setPlaylist(playlist);
                        player.startPosition = 0;
                    }
                }
                // Hidden even when the manager returned no playlist, so an expansion reply always
                // ends the spinner.
                hideRefreshAction();
                return;
            }

            if ("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The status extra is the name of a PlaylistStatus constant; only ERROR_EXPANDING
            // changes the screen, by ending the spinner that expandPlaylist showed.
            if ("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorState = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");

                if (errorState != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(errorState);
                    switch (state) {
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
     * Background pass over the playlist that brings each item's cache entry in line with the files
     * on disk and, when a player is bound, with what the player is doing. activity must be set
     * before execute, since the worker reads the activity's playlist, player and cacheService
     * fields directly. The Boolean result tells onPostExecute whether any entry changed enough to
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio450614 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Set to true whenever an entry's cached flag or state is changed, so the list is
            // redrawn only when a row could look different.
            boolean rc = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // The network check is taken once per run, so a connection change during the
                // loop is only seen on the next run.
                boolean checkConnected = NetworkState.isOnline();

                // With a player bound, items also get their playing state synced against the
                // player; without one, only the file checks in the else branch run.
                if (activity.player != null) {
                    boolean activePlaylist = playlist.isSameAs(activity.player.getPlaylist());
                    // When the player is on another playlist, AudioItem.empty() is used as the
                    // current item so that no item of this list matches it.
                    AudioItem currentItem = (activePlaylist) ? activity.player.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Checked for each item so that cancel(true) from onStop ends the pass
                        // early instead of touching the cache after the screen stopped.
                        if (isCancelled()) break;

                        AudioItem ai = playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            boolean isCurrentItem = ai.matches(currentItem);

                            // Items with no cache entry skip the file checks but can still get a
                            // playing, streaming or paused state from the player further down.
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Verify downloaded state...
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    // Make sure the cached file still exists
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getFilePath(uri));
                                        exists = f.exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        rc = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    // Make sure the cached file still exists
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getFilePath(uri));
                                        exists = f.exists();
                                    }

                                    if (exists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    rc = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued items start downloading only if the device was online
                                // when this pass began and the item is downloadable and not a live
                                // stream; a live stream stays queued.
                                if (checkConnected && state == CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(ai.uri);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // If item is marked playing or streaming, but player is no longer
                                    // playing that item, clear the state
                                    if (!activePlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        rc = true;
                                    }
                                }
                            }

                            // The player's current item gets STREAMING or PLAYING while it plays,
                            // PAUSED while paused; if the player is neither, continue skips
                            // setting rc for this item.
                            if (activePlaylist && isCurrentItem) {
                                if (activity.player.isPlaying()) {
                                    if (activity.player.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                } else if (activity.player.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                rc = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the file-existence checks run; queued, playing
                    // and streaming states are left as they are until a pass with a player.
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;

                        AudioItem ai = playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getFilePath(uri));
                                        exists = f.exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        rc = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    // Make sure the cached file still exists
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getFilePath(uri));
                                        exists = f.exists();
                                    }

                                    if (exists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    rc = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return rc;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, which arrives here boxed.
            Boolean meaningfulChange = (Boolean) result;

            // A task cancelled by onStop does not touch the list, since the activity may already
            // be stopped.
            if (isCancelled()) {
                return;
            }
            if (meaningfulChange) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Text colour from the toolbar swatch, used as the background of the music controls strip.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitle. Code compares it with the no-track string to decide whether a
     * title may be overwritten, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set by playerConnection and cleared only in onDestroy, so it can outlive the binding after
     * onStop; before the first connection it is null and code checks it before use.
     */
    private AudioService player;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds what bindService returned for the cache service; cleared in onStop after unbinding so
     * the next onStart binds again.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service connects; while null, downloads and deletes are sent to
     * AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sync task started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, filled by showTrackInfo or AssetCallback, saved and
     * restored across recreation, and shown by onPrepareDialog, where an empty field hides its
     * section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while the progress dialog is up; saved across recreation so
     * the restored progress dialog can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for the track info dialog; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask activeTask;
    /**
     * URI of the last live stream whose metadata fetch came back null; hasNewHtml compares against
     * it so reopening that stream's info skips the fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expanding by the playlist manager; it decides whether
     * onCreate loads or builds directly, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean resumedFromRetain;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose expanded action view acts as a progress spinner; null until the
     * options menu exists and whenever the refresh action is not wanted.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * Keeps a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, and used to
     * decide what is saved and whether onCreate loads with a max age of 0.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private PlaylistCacheMonitor cacheMonitor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int defaultTrackIcon = -1;

    /**
     * Ringtone request waiting on a permission answer, -1 when none; set before asking and cleared
     * once the request runs or is refused.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneId = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Starting colours only; applyToolbarColors replaces both, activeTint for controls and text
     * and inactiveTint for indicators that are off.
     */
    private int activeTint = 0xDFFFFFFF;    // Color for buttons and text
    private int inactiveTint = 0xDFFFFFFF;  // Color for inactive indicators

    /**
     * serviceBinding is set from the bindService call and serviceBound from the connection
     * callback; either one stops onStart from binding twice and makes onStop unbind, after which
     * both are cleared.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Ringtone, notification and alarm entries start disabled and sharing enabled;
     * onCreateContextMenu adds an entry only for an allowed action and onContextItemSelected
     * checks the same flag again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the options menu keeps its share item, shown as an always-visible icon.
     */
    private boolean shareMenuShown = true;

    // Cause the time display text to blink when not playing
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; dialog work
     * from fetch callbacks goes through it.
     */
    private final Handler handler = new Handler();

    private int rotation = -1; // Remember last screen orientation
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none. Consumed once by whichever of
     * refreshAdapter or the player connection first has both a playlist and a player.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick flips the current-time view between visible and hidden; blinkOn holds which one
     * comes next. Paused playback starts it and resetStatusBlink stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the share text for an item. Example: title Song, artist Band, year 1999 gives Song
     * (Band, 1999); title Song with only album Live gives Song (Live). A shareable URL is appended
     * after a space. An untitled item falls back to its URI. Non-empty text passes through the
     * listening_to format string; otherwise the result is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        if (nowPlayingText.length() > 0)
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Asks the manager to load the saved playlist file; the answer arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The max age travels as an
     * extra; onCreate passes 24*60*60*1000 = 86,400,000 ms, or 0 while track info is shown or
     * restored.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.action.LOAD", null, this, Audio450614_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450614_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The save intent carries only the file name, so this playlist is first published as the
     * manager's current playlist for the manager to write out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.action.SAVE", null, this, Audio450614_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450614_playlist.json");
        Audio450614_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Stops blinking and leaves the time visible, so a stop never leaves the time hidden halfway
     * through a blink. Does nothing before the time view has been found.
     */
    private void resetStatusBlink() {
        // Both the blinker and the time view must exist; before the view has been looked up the
        // blink is left running.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Redraws the controls from the player. The seek bar is looked up afresh because onStop clears
     * it. When this playlist is the player's, it sets the maximum, position, times and title and
     * starts the ticker; otherwise it resets everything to the no-track state and redraws the
     * list.
     */
    private void updatePlaybackUi() {
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
            if (player != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (player.isPrepared()) {
                    seekBar.setMax(player.getDuration());
                    // The player's text becomes the title only when none is shown yet or it reads
                    // no-track, so an error message or a newer broadcast text is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle(player.getNowPlayingText());
                    }

                    int trackPosition = player.getPosition();
                    // A position of -1 from the player is shown as 0:00 with the bar at the start.
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = player.getDuration();
                    // A duration of -1 shows as 0:00; any other value goes through TimeFormatter,
                    // the same as the current time.
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (player.isPlaying()) {
                        // The one-second ticker starts only while playing; progressUpdater then
                        // posts itself again each second until the player stops playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each redraw. Only drags by the user seek, and only when
                // this playlist is the player's; the setProgress calls made by the code arrive
                // with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (player != null) {
                                if (isPlayingThisPlaylist()) {
                                    player.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Reached only with player non-null, so the play or pause button follows the
                // player's playing flag.
                updatePlayPauseButtons(player.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                resetStatusBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs on the seek bar's message queue once a second. It stops posting itself when the player
     * is no longer playing, and it does nothing once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                if (seekBar != null) {
                    int trackPosition = player.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime("0:00");
                    }
                    if (player.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The view is looked up lazily and remembered; if it is not in the layout the time is silently
     * not shown.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Overloads Activity.setTitle for String arguments, so calls in this class set the track title
     * view rather than the window title. statusText is recorded even if the view is missing, so
     * the text still reaches onSaveInstanceState.
     */
    private void setTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Marks trackIndex as current on the playlist, then, if the adapter has that item and a player
     * is known, hands this playlist to the player and sends its play action with the index.
     * titleView is cleared so the next setTitle looks the view up again.
     */
    private void playTrack(int trackIndex) {
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && player != null) {
            player.setPlaylist(playlist);
            player.startPosition = 0;
            player.setAutoPlay(false);
            intent = new Intent(player.getPlayAction(), null, this, player.getClass());

            intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // player can outlive the binding, because onStop and onServiceDisconnected clear
                // serviceBound but not player, so a play in that state binds again and the
                // connection callback redraws the screen.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds "audio_event" from the lower-cased type; each caller calls it and discards the
     * result.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);               // Start playing the selected track

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450614");
    }

    /**
     * Builds a playlist with the key, load mode, current modes and owner class, publishes it as
     * the manager's current playlist, and asks the manager to fill it from the four resource
     * arrays and save it. PLAYLIST_EXPANDED or ERROR then reaches PlaylistManagerReceiver, and the
     * refresh spinner runs until that reply.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio450614_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio450614/playlist_14";

        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();

        expander.ownerClassName = getClass().getName();

        Audio450614_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450614_track_files);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450614_track_titles);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450614_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450614_track_types);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450614_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view to show the spinner; when the menu does not exist yet
     * the request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the parked request too, so a later onCreateOptionsMenu does not restart a spinner for
     * work that has already finished.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, otherwise swaps the playlist into the existing one,
     * restores the saved scroll row, and then may start auto-play when both a playlist and a
     * player exist.
     */
    private void refreshAdapter() {
        PlaylistAdapter playlistAdapter;

        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio450614);
            recycler.setAdapter(playlistAdapter);
        } else {
            playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && player != null) {
            // A track index requested through the intent takes preference
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(player.getPlaylist());

                // Playback is started only when the player is stopped, or paused on a different
                // playlist.
                if (player.isStopped() || (player.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when playback was not started, so it cannot fire on
                // a later refresh. Example: AutoPlayTrack 3 with the player paused on another
                // playlist plays track 3; paused on this playlist, the request is just dropped.
                autoPlayTrack = -1;
            } else {
                // Without a requested track, track 0 plays only when autoPlayFirst is set;
                // otherwise the method returns here, before autoPlayFirst is cleared.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(player.getPlaylist());

                if (player.isStopped() || (player.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * True only with both a player and a playlist, and the player's list the same as this one as
     * judged by Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return ((player != null) && (playlist != null) && playlist.isSameAs(player.getPlaylist()));
    }

    /**
     * Having no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE answers false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Before Android M there is no runtime write-settings check, so this answers true there.
     */
    private boolean canWriteSettings() {
        boolean rc = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }
        return rc;
    }

    /**
     * ringtoneType here is 1, 2 or 4, the types ringtoneTypeName names. Storage, playlist, index,
     * live stream and, for type 1, telephony are checked in turn, with a toast for the first
     * failure; then the item and the playlist key go to SetRingtoneService, whose replies reach
     * SetRingtoneReceiver.
     */
    private void setAudioAs(int itemId, int ringtoneType) {
        Intent setRingtoneIntent;
        AudioItem audioItem = null;

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(itemId)) {
            audioItem = playlist.getItem(itemId);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Type 1 is the phone ringtone, which a device without telephony cannot use.
        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
        setRingtoneIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(setRingtoneIntent);
    }

    /**
     * Clears the pending fetch, then on the handler's thread replaces the progress dialog with the
     * track info dialog. The title and, for streams, listener statistics come from the item and
     * metadata; artist, album and year are blanked, since this path has none of them.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        activeTask = null;
        pendingItem = null;

        if (handler != null) {
            // Make sure UI actions happen on the UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Immediately dismiss the getting track info progress dialog
                    removeDialog(3);
                    String state;
                    // With null metadata or the TrackMetadata.empty() object, only the item's own
                    // title and description are shown and the stream section stays hidden.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // The stream's current song goes below the item title after a blank line,
                        // e.g. a station title then an empty line then the song title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A status of 0 reads as offline and any other value as online; the lines
                        // after it add listener counts, peak, maximum and bitrate, one per line.
                        state = getString((metadata.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        state += newline;
                        state += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        state += newline;
                        state += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        state += newline;
                        state += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        state += newline;
                        state += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        state = "";
                    }
                    trackInfoShoutcast = state;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }           // run()
            });
        }
    }

    /**
     * ringtoneType is the menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code; group 3 becomes setAudioAs type 4. Without WRITE_EXTERNAL_STORAGE
     * the permission is requested, behind a rationale dialog when Android suggests one, and
     * onRequestPermissionsResult finishes the job using pendingRingtoneId.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemId) {

        pendingRingtoneType = ringtoneType;
        pendingRingtoneId = itemId;

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRingtoneType because the listener runs later; it
                                // still holds ringtoneType unless a cancel in between cleared it.
                                ActivityCompat.requestPermissions(Audio450614.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:         // phone ringtone
                    setAudioAs(itemId, 1);
                    break;
                case 2:         // notification sound
                    setAudioAs(itemId, 2);
                    break;
                case 3:         // alarm sound
                    setAudioAs(itemId, 4);
                    break;
                default:
                    break;
            }
            // The request has run, so nothing is left pending for onRequestPermissionsResult or
            // onActivityResult.
            pendingRingtoneType = -1;
            pendingRingtoneId = -1;
        }
    }

    /**
     * The saved preference comes first; savedRepeatMode returns null only when getPrefs does, and
     * then the playlist, the player and finally OFF are tried in that order.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        RepeatMode rc = savedRepeatMode();

        if (rc == null) {
            if (playlist != null) {
                rc = playlist.repeatMode;
            } else if (player != null) {
                rc = player.getRepeatMode();
            } else {
                rc = RepeatMode.OFF;
            }
        }
        return rc;
    }

    /**
     * Same order as currentRepeatMode: saved preference, then playlist, then player, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        ShuffleMode rc = savedShuffleMode();

        if (rc == null) {
            if (playlist != null) {
                rc = playlist.shuffleMode;
            } else if (player != null) {
                rc = player.getShuffleMode();
            } else {
                rc = ShuffleMode.SEQUENTIAL;
            }
        }

        return rc;
    }

    /**
     * Shuffle and repeat modes live in this named preference file, apart from the activity's own
     * getPreferences file that holds the scroll row.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences rc;
        rc = getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", Context.MODE_PRIVATE);
        return rc;
    }

    /**
     * Maps setAudioAs types 1, 2 and 4 to their display names; any other value, including menu
     * group 3, throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:     // phone ringtone
                return getString(R.string.ringtone);
            case 2:     // notification sound
                return getString(R.string.notification_sound);
            case 4:     // alarm sound
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    /**
     * Builds the context menu for an item in the playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemId) {
        // Each entry uses its action as group id and the playlist index as item id, which
        // onContextItemSelected reads back. An index outside the playlist gets an empty menu.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item could be read; without an item only the
                // generic header is set.
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setAudioAs makes for
            // type 1.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when an item in the context menu is selected. The selected menu item might be
     * for an item in the list view.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // -1 means that the selected menu item is not associated with an item in the list view
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 are the entries added by onCreateContextMenu; groups 11 to 19 cover
        // playback and cache actions on a row; anything else goes to the superclass.
        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:     // ringtone
                // Ringtone-type actions first need WRITE_SETTINGS on Android M and later; without
                // it the user is sent to system settings and onActivityResult picks the request up
                // again.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:     // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:     // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:     // share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    Playlist playlist = this.playlist;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String nowPlayingText = formatNowPlaying(audioItem);
                            // An item that yields no text is shared as listening_to with the app
                            // name instead.
                            if (nowPlayingText.length() == 0) {
                                String appName = AppInfo.getAppName(this, defaultTrackIcon);
                                nowPlayingText = getString(R.string.listening_to, appName);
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
            case 6:     // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The fetch itself starts in onPrepareDialog for the progress dialog,
                        // which reads pendingItem; this only records the item and opens the
                        // dialog.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Same as tapping the row: play the track and log the event.
            case 14:    // play
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio450614");
                break;
            // Downloads the item and gives the cache service a PendingIntent that plays it when
            // done. The play intent carries the playlist id, the manager's action prefix and a
            // PendingIntent that reloads the saved playlist file, so the service can start
            // playback without this screen. Separate request codes from IdGenerator keep these
            // PendingIntents from matching and replacing each other.
            case 11:    // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int downloadId = IdGenerator.next();
                        Playlist activePlaylist = this.playlist;
                        String tTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX", Audio450614_PlaylistManager.getActionPrefix());
                        if (tTitle != null && !tTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", tTitle);
                        }
                        Intent loadIntent = Audio450614_PlaylistManager.createLoadIntent(this, "Audio450614_playlist.json");

                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, downloadId, playIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as an intent with AUTOPLAY set and the play PendingIntent
                            // attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);

                                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio450614");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing, for downloadable items that are not live streams; AUTOPLAY
            // is false when sent by intent.
            case 12:    // download current item only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent downloadIntent;

                        if (cacheService == null) {
                            downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);

                            downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13:    // pause download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 16:    // pause
                // Pause and stop act only on the playlist the player is on, and only for an index
                // isCurrentIndex accepts.
                if (player != null && playlist != null && playlist.isSameAs(player.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // Pause and stop reset startPosition and turn off auto-play before the action
                    // goes to the service.
                    player.startPosition = 0;
                    player.setAutoPlay(false);
                    Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                    startService(intent);
                }
                break;
            case 17:    // stop
                if (player != null && playlist != null && playlist.isSameAs(player.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    player.startPosition = 0;
                    player.setAutoPlay(false);
                    Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());

                    startService(intent);
                }
                break;
            // On the item playing now the player seeks to 0 and its stored progress is zeroed; on
            // any other item only the stored progress is zeroed, which needs the cache service.
            // The list redraws only when something was zeroed, so the row's resume position
            // updates.
            case 18:    // start over
                if (player != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(player.getPlaylist());

                    boolean updateResumePos = false;

                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        player.startPosition = 0;
                        player.setAutoPlay(false);
                        player.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        updateResumePos = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                        updateResumePos = true;
                    }

                    if (updateResumePos) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the item's cached file, directly through the bound service or by a DELETE
            // intent when it is not bound.
            case 19:    // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    /**
     * Stores the request, asks for confirmation, then opens the system write-settings screen for
     * this package with request code 50, which onActivityResult watches for. The negative button
     * and cancel both drop the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemId) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneId = -1;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing shown the item is forced to always appear as an icon in the toolbar;
        // otherwise it is removed from the menu.
        if (shareMenuShown) {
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

        // The refresh item is remembered only when wanted, and a spinner requested before the menu
        // existed is shown now; otherwise the item is removed and refreshMenuItem cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (player != null) {
                    Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(intent);
                }
                rc = true;
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            // The scroll row is saved first so refreshAdapter can restore it once the expanded
            // playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio450614");
                rc = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;
            // Text comes from the prepared player if any, else from the playlist's current item
            // through formatNowPlaying, else the app-name fallback. Example: a prepared player
            // titled X whose current item is shareable at URI u gives listening_to applied to X,
            // then a space and u.
            case R.id.share: {
                rc = true;
                String nowPlayingText = "";

                if (player != null && player.isPrepared()) {
                    String title = player.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        // The no-track text is never shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = player.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    String appName = AppInfo.getAppName(this, defaultTrackIcon);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            }
            default:
                break;
        }

        return rc || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry that matches the current modes; for repeat, any mode other than
     * ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = currentShuffleMode();
                MenuItem subItem = submenu.findItem((mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = currentRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = submenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True for a non-null URI other than the last one whose metadata fetch failed. Only one URI is
     * remembered, so a failure on a second stream makes the first one fetchable again.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * One Toast is created and reused with new text, so each message replaces the one on screen
     * instead of queuing behind it; empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons go to okListener, which tells them apart by the which value; dismissing with
     * back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(this);

        ab.setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener);

        ab.create().show();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in the activity's private preferences; commit writes before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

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
     * Only the list row is read back; when nothing was saved the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listPos = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * With nothing stored the default is SEQUENTIAL; a stored name that matches no constant makes
     * valueOf throw.
     */
    private ShuffleMode savedShuffleMode() {
        ShuffleMode rc = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String savedShuffleMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            rc = ShuffleMode.valueOf(savedShuffleMode);
        }
        return rc;
    }

    /**
     * With nothing stored the default is OFF; a stored name that matches no constant makes valueOf
     * throw.
     */
    private RepeatMode savedRepeatMode() {
        RepeatMode rc = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String savedRepeatMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            rc = RepeatMode.valueOf(savedRepeatMode);
        }
        return rc;
    }

    /**
     * A tint of -1 means the text colour of the toolbar theme is used; if that theme attribute is
     * missing activeTint keeps its previous value. inactiveTint is the theme's secondary colour
     * for activeTint, or activeTint itself without a theme. Controls and times get activeTint, the
     * shuffle and repeat indicators inactiveTint.
     */
    private void applyToolbarColors(int tint) {
        ImageView imageView;
        TextView textView;

        if (tint == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeTint = tint;
            }
        } else {
            activeTint = tint;
        }

        inactiveTint = activeTint;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeTint);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending fetch, the last failed URI, the dialog state and texts, the refresh state
     * and the title so onCreate can rebuild them; the scroll offset is read from the live dialog
     * only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Sets the mode on this playlist and shuffles it when turning shuffle on, applies the mode to
     * the player's list, updates the icon, stores the choice, and toasts the message if one is
     * given.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist;
        if (player != null) {
            playerPlaylist = player.getPlaylist();
        } else {
            playerPlaylist = null;
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            // The player's playlist is shuffled on its own only when it does not already have this
            // one's order, so the same list is not reordered twice. With no playlist here, it is
            // always shuffled.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true)) {
                playerPlaylist.shuffle();
            }
        }

        // The choice is stored in preferences, which currentShuffleMode reads first, so it
        // outlives the playlist and applies to lists loaded later.
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tells the player directly, sets the playlist field, updates the icon and stores the choice
     * where currentRepeatMode reads it first.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (player != null) {
            player.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable with the inactive tint; SHUFFLE keeps the
     * drawable already shown and tints it active.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;
                case SHUFFLE:
                    color = activeTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and the other modes the plain repeat drawable; OFF
     * is tinted inactive and the repeating modes active.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings the player's playlist in line with an updated copy of the playlist,
     * keeping the player's current track selected.
     */
    private void updateActivePlaylistFromUpdated(Playlist updated) {
        if (player != null && updated != null) {
            Playlist current = player.getPlaylist();
            if (current != null) {
                Playlist.checkIntegrity();
                // Callers have already set playlist to updated, so when the player's list matches
                // it no index search is needed; a player on a list other than updated is left with
                // its own list and returns untouched.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(updated)) {
                        return;
                    }
                    // The player's own index is kept when it still points at the item being
                    // played; otherwise that item is looked up in updated, first as an item and
                    // then by URI. Example: the player is on item b at index 1 and updated lists b
                    // at 4, so updated's current index becomes 4.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), player.getCurrentItem())) {
                        AudioItem item = player.getCurrentItem();
                        if (item != null) {
                            index = updated.indexOf(item);
                            if (index == -1) {
                                index = updated.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only an index accepted by isValidIndex is applied; -1 (not found) leaves the
                    // updated list's current index as it was.
                    if (updated.isValidIndex(index)) {
                        updated.setCurrentIndex(index);
                    }
                }
                // The updated list takes over the player's playback state, so saveScrollPosition
                // and anything reading playlist.playerState see what the player is doing.
                updated.playerState = player.getState();
            }
            // Also reached when the player had no playlist, which then receives updated.
            player.setPlaylist(updated);
            player.startPosition = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The text colour, when known, paints the controls strip background; the background colour
     * goes to applyToolbarColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int backgroundColor) {
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(backgroundColor);
    }

    /**
     * An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own layout
     * file; if inflation gives no view, the stub is hidden.
     */
    private void inflateMusicControls() {
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The controls must be inflated before the buttons are looked up; all six buttons share this
     * activity's onClick.
     */
    private void initControls() {
        inflateMusicControls();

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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio450614_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the list, restores saved state, reads the auto-play extra and then either asks the
     * manager to load the playlist or builds it straight from resources. If the manager is already
     * loading or expanding, only the refresh state is set and the reply reaches the receiver
     * registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio450614_activity_title);
        initControls();

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress also counts as restoring track info, so the load below
            // uses a max age of 0.
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent data = getIntent();

        if (data != null) {
            // A track index requested by the starting intent; refreshAdapter or the player
            // connection plays it once both a playlist and a player are present.
            autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Audio450614_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio450614_track_types, R.array.Audio450614_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24*60*60*1000 = 86,400,000 ms is passed normally; 0 is passed while track info
                // is shown or being restored.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 24L * 60 * 60 * 1000 : 0L);        // Try to load the saved playlist or expand a new one
            } else {
                // Create the playlist for items that don't ever need to be expanded
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio450614/playlist_14";
                // fromResources returns the expander that is configured and built below.
                expander = expander.fromResources(this, R.array.Audio450614_track_files, R.array.Audio450614_track_titles, R.array.Audio450614_track_descriptions, R.array.Audio450614_track_types);

                expander.loadMode = LoadMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // Plays a requested track only if the player is already connected; otherwise
                // onServiceConnected handles the request.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio450614_track_types, R.array.Audio450614_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A busy expansion gets the spinner, parked until the options menu exists.
            if (Audio450614_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback does not open dialogs on a destroyed
        // screen; player is dropped here and nowhere else.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingItem = null;
        player = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from stop: an expanded playlist is expanded again and a saved one reloaded
        // with the one-day age; any other status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio450614_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);        // Try to load the saved playlist or expand a new one
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter;

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a bind is already done or under way; the player type
        // extra is always 0.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns false when the bind cannot be made, which leaves cacheBound
            // false so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when missing, since onStop unregisters and
        // clears it.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450614.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the bind completes; playerConnection redraws again once the player arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved only when the manager is not already saving or expanding, so two writes of the
        // file are not started together.
        if (playlistExpandable && !Audio450614_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled so the worker stops touching the cache service after it is unbound below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // onServiceConnected starts the blink again after onStart binds.
        resetStatusBlink();
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so that the next setTitle and updatePlaybackUi look them up
        // again after a restart.
        titleView = null;
        seekBar = null;

        // Ends the spinner and clears any parked request for it.
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so a refresh or recreation returns to the same row.
        saveScrollPosition();
        resumedFromRetain = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The cancel listener stops the fetch and clears the pending item only while a fetch
            // is running.
            case 3: {    // getting track info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {    // track info
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(this);

                ab.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing the flag keeps a later recreation from reopening the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = ab.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:     // track info
                // Each of the five sections (artist, album, year, stream statistics, description)
                // shows its heading, rule and text only when its string is non-empty; an empty
                // title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out,
                            // restoring the offset saved before recreation.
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:     // getting track info
                // Starts the fetch that fits the item: stream metadata for live streams, tags read
                // from the packaged asset for assets, otherwise a stream info task. Each reports
                // to a callback that closes this dialog and opens the track info dialog.
                final AudioItem pi2 = this.pendingItem;
                if (pi2 != null) {
                    if (pi2.type.isLiveStream()) {
                        // A stream whose last fetch failed goes straight to the basic info without
                        // fetching again.
                        if (hasNewHtml(pi2.uri)) {
                            pendingItem = pi2;
                            MetadataFetchTask.Listener iCallback = new StreamInfoCallback(pi2);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(iCallback);
                            activeTask = metadataTask;
                            metadataTask.execute(new String[]{pi2.uri});
                        } else {
                            // Stream and HTML that already failed
                            showTrackInfo(pi2, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = pi2;
                        TrackInfoTask.Listener iCallback = new AssetCallback(pi2);
                        if (pi2.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(iCallback);
                            activeTask = assetTask;
                            try {
                                String assetPath = pi2.uri;
                                // Assets sit under the playlist key as a folder, so an item with
                                // URI a.mp3 opens Audio450614/playlist_14/a.mp3.
                                String folder = playlist != null ? playlist.key : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                activeTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The asset could not be read; show the info the item itself has
                                            showTrackInfo(pi2, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(iCallback);
                            activeTask = streamTask;
                            streamTask.execute(new String[]{pi2.uri});
                        }
                    }
                } else {
                    // The pending item is not set; just dismiss the progress dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared base of the fetch callbacks; an exception from either fetch shows the item's own
     * title and description.
     */
    private abstract class TrackInfoCallback {
        AudioItem audioItem;

        public TrackInfoCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        public void onException(Exception ex) {
            showTrackInfo(audioItem, TrackMetadata.empty());
        }
    }

    private class StreamInfoCallback extends TrackInfoCallback implements MetadataFetchTask.Listener {
        public StreamInfoCallback(AudioItem audioItem) {
            super(audioItem);
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            // A failed fetch (null) records the URI in lastBadHtml, so reopening the info skips the
            // fetch for it.
            if (metadata == null) {
                lastBadHtml = audioItem.uri;
            }
            // Null metadata shows the basic info, the same as a failure.
            showTrackInfo(audioItem, metadata);
        }
    }

    /**
     * Used by both the asset task and the stream info task; it fills artist, album and year from
     * the tags the task read.
     */
    private class AssetCallback extends TrackInfoCallback implements TrackInfoTask.Listener {
        public AssetCallback(AudioItem audioItem) {
            super(audioItem);
        }

        @Override
        public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
            // Cleared first so a recreation before the posted runnable runs does not restart the
            // fetch.
            activeTask = null;
            pendingItem = null;
            // The file's tags fill the dialog; the item's title stands in for a missing title tag.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups passed by setRingtoneWithPermission; group 3 maps to
        // setAudioAs type 4. The request runs only if the permission was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRingtoneId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRingtoneId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRingtoneId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the answer, including after other request codes.
        pendingRingtoneType = -1;
        pendingRingtoneId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission; with the permission now
        // granted the stored request runs again, which may still ask for the storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The user granted the WRITE_SETTINGS permission. Now we can
                // complete the action that originally required this permission.
                if (pendingRingtoneType != -1 && pendingRingtoneId != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneId);
                }
            } else {
                // The user didn't grant the WRITE_SETTINGS permission. Clear
                // out the pendingRingtone fields.
                pendingRingtoneType = -1;
                pendingRingtoneId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            boolean samePlaylist;
            int viewId = v.getId();

            // Hands this playlist to the player and plays its current index, or index 0 when there
            // is no playlist.
            if (viewId == R.id.play) {
                if (player != null) {
                    player.setPlaylist(playlist);
                    player.startPosition = 0;
                    Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450614");
                }
            } else if (viewId == R.id.pause) {
                if (player != null) {
                    Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (player != null) {
                    Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                samePlaylist = isPlayingThisPlaylist();
                if (samePlaylist) {
                    Intent intent = new Intent(player.getPreviousAction(), null, this, player.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                samePlaylist = isPlayingThisPlaylist();
                if (samePlaylist) {
                    Intent intent = new Intent(player.getNextAction(), null, this, player.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                ShuffleMode currentMode = currentShuffleMode();
                if (currentMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode currentMode = currentRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only when playing and the
     * player is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((playingThis) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playingThis) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * On connect it keeps the player reference, redraws, and resumes the blink if paused on this
     * playlist. Then it reconciles playlists: it adopts the player's list when it is the same one,
     * or gives this one to a player with no list or an empty list. Finally it runs any pending
     * auto-play once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService.
            player = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (player != null) {
                if (isPlayingThisPlaylist() && player.getState() == PlaybackState.Paused) {    // Player is in paused state
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (player != null) {
                    Playlist playerPlaylist = player.getPlaylist();
                    // A player list with no items is treated the same as no list and gets this
                    // playlist.
                    if (playerPlaylist != null && playerPlaylist.size() != 0) {
                        if (playlist.isSameAs(playerPlaylist)) {
                            // Adopting the player's own object puts this screen and the player on
                            // one instance, so index changes the player makes show up in the list.
                            playlist = playerPlaylist;
                            player.startPosition = 0;
                            player.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playerPlaylist);
                            }
                        }
                    } else {
                        player.setPlaylist(playlist);
                        player.startPosition = 0;
                        player.setAutoPlay(false);
                    }

                    boolean sameList = playlist.isSameAs(player.getPlaylist());
                    // Playback may start only when the player is stopped, or paused on another
                    // list. Example: paused on this same list gives canPlay false, so a requested
                    // track is dropped rather than interrupting the pause.
                    boolean canPlay = player.isStopped() || (player.isPaused() && !sameList);
                    if (autoPlayTrack >= 0) {
                        if (canPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        if (canPlay) {
                            playTrack(0);
                        }
                        autoPlayFirst = false;
                    }
                }
            }

            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; player is kept, so playTrack can bind again later.
            serviceBound = false;
        }
    };

    /**
     * On connect it calls openFile for the shared cache file and mergeAndDelete for this screen's
     * file, then starts a new CacheSyncTask; every connect starts one, and onStop cancels it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.openFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio450614_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio450614.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

}			// class Audio450614
