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
 * The three interfaces route input here. onClick serves the player buttons and mode indicators,
 * and onItemClick plays a tapped row. onCreateContextMenu receives a row index from
 * PlaylistAdapter, and that index becomes the item id of every context menu entry.
 */
public class Audio450629 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    private static final String PLAYLIST_ID = "Audio450629";
    private static final String FOLDER_NAME = PLAYLIST_ID;
    private static final String FILE_SEPARATOR = "/";
    private static final String PLAYLIST_NAME = "playlist";
    /**
     * FOLDER_NAME, FILE_SEPARATOR, PLAYLIST_NAME and this version are joined into the expander key
     * in expandPlaylist and onCreate: "Audio450629" + "/" + "playlist" + "_" + 25 gives
     * "Audio450629/playlist_25". A new version value therefore yields a new key string.
     */
    private static final int PLAYLIST_VERSION = 25;
    /**
     * REPEAT_MODE and PLAYLIST_MODE are keys in the preferences file from getAudioPrefs. Each
     * stores the name of an enum constant, the repeat mode and the shuffle mode respectively, and
     * is read back with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Ids for the managed dialogs. onContextItemSelected opens DIALOG_GETTING_TRACK_INFO, whose
     * preparation starts the fetch, and the fetch result opens DIALOG_TRACK_INFO. Both are built
     * in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final Playlist.LoadMode LOAD_MODE = Playlist.LoadMode.AUTOMATIC;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It stays
     * apart from codes 1 to 3, which requestPermissions uses for the three sound types.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Because this field is static, one checker serves every instance of this activity.
     * isParentReachable passes it this activity and the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view was found. The Stopped
     * and now-playing branches and updatePlayerUi compare it with the no_track string to decide
     * whether to overwrite the title. It is saved across recreation.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. After
     * onServiceDisconnected or onStop it can therefore still point at the last service instance.
     * Most uses guard it with a null check or with isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache binding connects. When it is null, the context menu actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * A new task is created on every cache-service connection and cancelled in onStop.
     * onPostExecute checks isCancelled, so a cancelled run does not redraw the list.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and kept so that onPrepareDialog can fill
     * its sections and onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog. showTrackInfo or the tag listener fill these fields before
     * showing the dialog, and onPrepareDialog copies them into trackInfoView. onSaveInstanceState
     * and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem names the track whose info is being fetched, and pendingTask is the task doing
     * the fetch. Both are cleared when a result arrives or the fetch fails, and the progress
     * dialog's cancel listener cancels the task. A non-null pendingItem is saved, and onCreate
     * then asks for a playlist load with a max age of zero.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Uri of the last live stream shown without metadata. isNewHtml compares each request with it,
     * so asking again for that same stream skips the network fetch and shows the plain dialog at
     * once.
     */
    volatile String lastHtml;

    /**
     * Set in onCreate from Playlist.isExpandable. True sends the list through
     * Audio450629_PlaylistManager; false builds it directly from resources. It also gates the save
     * in onStop and the reload in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up in onCreateOptionsMenu only when needRefreshAction holds, and null otherwise.
     * showRefreshButton and hideRefreshButton expand and collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * Records a showRefreshButton call made while refreshItem was still null, so that
     * onCreateOptionsMenu can replay it once the menu exists. It is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressStarted;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu. onCreate sets it
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is set. onCreate uses it to keep the playlist
     * load's max age at zero.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own instance,
     * and it is replaced whenever the playlist manager broadcasts a loaded or expanded list.
     */
    private Playlist playlist;
    private PlaylistCacheMonitor loadingTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to AppInfo.getAppName for the fallback share text, used when no track text can be
     * built.
     */
    int sourceId = -1;
    /**
     * State carried through the permission flow. pendingRequestCode holds 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingResultCode holds the chosen track index. Both are -1 when
     * nothing is pending, and onActivityResult continues only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so repeated taps on the mode indicators change its text
     * instead of creating new toasts.
     */
    private Toast toast = null;
    /**
     * Starting colors until applyToolbarTheme runs in onCreate. accentColor tints the playback
     * controls and the active mode indicators, and tintColor tints the inactive ones.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop, and
     * serviceBinding records that bindService was called. onStart binds only when both are false,
     * and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries built in onCreateContextMenu and the matching
     * actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share entry from the menu.
     */
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks in
     * showTrackInfo and onPrepareDialog touch the dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. Whichever
     * of onServiceConnected and updateRecyclerView first sees both a playlist and a service
     * consumes it and resets it to -1, so the track starts at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it refreshes the controls, reconciles this screen's
     * list with the one the service already holds, runs any pending autoplay, and redraws the mode
     * indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder _binder) {
            // The service comes from the binder's serviceRef. The later null tests on audioService
            // allow for this lookup giving nothing.
            audioService = (AudioService) ((ServiceBinder) _binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist checks, so the controls show what the service is doing
            // right now.
            updatePlayerUi();

            // A service paused on this list makes the current time blink, matching the Paused
            // branch of AudioServiceReceiver.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A service that holds no tracks takes this list without starting playback.
                // Setting startPosition to 0 and turning autoplay off means the handover alone
                // plays nothing.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(current)) {
                    // When both lists describe the same playlist, the service's instance replaces
                    // this one and the adapter is pointed at it, so the current index and modes
                    // are shared. A service playing some other list is left untouched.
                    playlist = current;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) adapter.setPlaylist(current);
                }

                // A specific track from the launching intent wins over a plain autoplay request.
                // Both flags are cleared so the start happens once. Playback starts only when the
                // service is stopped, or paused on another list.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: with an intent extra of 3 and the service stopped, track 3 plays and
                // autoPlayTrack resets to -1. With the service playing, it resets without starting
                // anything.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn after connecting because getShuffleModeOrDefault and
            // getRepeatModeOrDefault can fall back to the service's modes.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; serviceBinding stays set, so onStop still unbinds.
            // audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. openFile and mergeAndDelete run before CacheSyncTask
     * starts, so the sync reads the cache after both calls have returned.
     */
    private ServiceConnection serviceConnection2 = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder _binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) _binder).serviceRef.get();
            cacheBound = true;
            cacheService.openFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio450629_cache.dat");

            cacheTask = new CacheSyncTask();
            // host must be set before execute, because doInBackground and onPostExecute reach the
            // activity through it.
            cacheTask.host = Audio450629.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and loadingTask are cleared; cacheService keeps its last value.
            cacheBound = false;
            loadingTask = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible, with blinkVisible holding
     * the state for the next tick. resetBlink stops the timer and makes the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Repeats every 1000 ms through seekBar.postDelayed while the service reports playing. It does
     * not reschedule once playback stops, or after onStop nulls seekBar; updatePlayerUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int progress = audioService.getPosition();
                // A position of -1 means the service has none, so the text shows 0:00 instead of a
                // formatted value.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any value other than the three
     * types throws IllegalArgumentException, so callers must pass only those.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Builds the share text for an item. With a title, the fields that are present follow in
     * brackets in album, artist, year order: title "Song", album "A", year "1999" gives "Song (A,
     * 1999)". A remote item gets its uri appended after a space. Without a title the uri alone is
     * used, and a null item or one with neither title nor uri gives an empty string. Every other
     * result goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length()> 0);
                boolean hasArtist = (artist != null && artist.length()> 0);
                boolean hasYear = (year != null && year.length()> 0);

                s = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        // Without an album the artist leads: title "Song", artist "B" and year
                        // "2001" give "Song (B, 2001)".
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                // The shareable check applies only to titled items. An untitled item uses its uri
                // whether it is shareable or not.
                if (item.isShareable()) {
                    if (s.length() > 0) s += " ";
                    s += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) s = item.uri;
            }
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Turns AudioService broadcasts into control updates. Every branch first needs
     * isCurrentPlaylistPlaying, so broadcasts about another playlist change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry a PlaybackState constant name; valueOf throws for
                // anything else, including null.
                AudioService.PlaybackState mediaPlayerState = AudioService.PlaybackState.valueOf(s);
                switch (mediaPlayerState) {
                    // A new track is loading: show its title and the pause button, and restart the
                    // position at zero.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // After a stop the title is cleared unless it already reads no_track, so a
                        // track title or an error message from the ERROR branch becomes empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerUi sets the seek bar maximum and the times, and restarts
                        // progressUpdater for the new playback.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the play button and starts the blink, which the next
                        // Preparing, Stopped or Playing state resets.
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so they re-bind against the new
                // service state.
                RecyclerView.Adapter playlistAdapter = recycler.getAdapter();
                if (playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is replaced with "" when the service
                // is stopped and the title holds something other than no_track. For example, a
                // stopped service broadcasting "Song" while "Song" is showing leaves the title
                // blank.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    s = "";
                }
                setTrackTitle(s);
            }
            else if ("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
                // The error text takes the title slot and stays until another state or text
                // broadcast replaces it.
                String s = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from Audio450629_PlaylistManager. Loaded and expanded lists arrive through
     * the manager's static current playlist rather than through intent extras, and they replace
     * this screen's list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced. It is true when the service holds no
                // list or one that is the same as the old list, and false while audioService is
                // null.
                boolean sameList = false;

                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.isSameAs(playlist)) {
                        sameList = true;
                    }
                }

                // The modes are read before the new list is taken, so a loaded list gets the modes
                // from preferences instead of whatever modes it carried.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loaded = Audio450629_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    updateRecyclerView();
                    updateModeIndicators();
                    // savePlaylist passes this list, with the modes just applied, to the manager's
                    // SAVE action.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // Same blink rule as in onServiceConnected, applied after updatePlayerUi has
                    // redrawn the controls.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, except that the list is not saved here
                // and updatePlayerUi is not called; expandPlaylist already asked the manager to
                // save after expanding.
                boolean sameList = false;

                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.isSameAs(playlist)) {
                        sameList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loaded = Audio450629_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    updateRecyclerView();
                    updateModeIndicators();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a list came back, so the refresh indicator is collapsed
                // after every expansion reply.
                hideRefreshButton();
            }
            else if ("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it collapses the refresh indicator. The
                // STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                String s = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void mergeServicePlaylist(Playlist current) {
        if (audioService != null && current != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list simply receives current at the end.
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                // Callers pass the playlist field as current, so matches and isSameAs both test
                // the new list against the service's list. When matches holds, the index step is
                // skipped.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list for a different playlist is left alone, because the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSameAs(current)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the service's
                    // current item. Otherwise that item is looked up in the new list, first as an
                    // item and then by uri. Example: the service list's index is 2, but the
                    // service plays item X, which sits at index 5 in the new list, so 5 is used.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrackIndex = current.indexOf(currentTrackItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = current.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves current's own index untouched.
                    if (current.isValidIndex(currentTrackIndex)) current.setCurrentIndex(currentTrackIndex);
                }
                // The service's state is copied onto the list, where saveScrollPosition stores it
                // as "playerState".
                current.playerState = audioService.getState();
            }
            audioService.setPlaylist(current);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Called from CacheSyncTask with each item's uri as the name. It returns false for a null or
     * empty name or when cacheService is null; otherwise it reports whether a file exists at the
     * cache service's path for that name.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Receives the fetch result on whatever thread the task calls back on and posts the dialog
     * work to handler. The pending fields are cleared first, so the progress dialog's cancel
     * listener cannot cancel a task that has finished.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Without metadata, the dialog shows the item title and no trackInfoShoutcast
                    // section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String nl = System.getProperty("line.separator");
                        trackInfoTitle = "";
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Tune" give "Radio", then
                            // an empty line, then "Tune".
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int state = metadata.status;
                        // A status of 0 reads as offline; any other value reads as online.
                        String onlineStatus = getString(state == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += onlineStatus + nl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year come only from tag reading, so they are blanked on
                    // this stream path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Only a fetch without metadata records the uri, so the next request for the
                    // same stream skips the network through isNewHtml.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Reads "listIndex" from the activity's private preferences, or 0 if it was never saved, and
     * scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, together with the playlist's
     * player state name and current index. commit writes synchronously before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * seekBar is looked up again on every call because onStop nulls it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no service, or a service holding another list, everything resets: a disabled
            // seek bar, the play button, 0:00 times and the no_track title.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);

                // Until the service is prepared, the bar is enabled but left at zero, with no
                // maximum or times set.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing real is showing: no cached title
                    // view, no statusText, or the no_track text. playTrack nulls titleView to
                    // force this refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int pos = audioService.getPosition();
                    // A position of -1 means there is none yet, which is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String s = TimeFormatter.format(pos);
                        setCurrentTime(s);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        String s = TimeFormatter.format(total);
                        setTotalTime(s);
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the progressUpdater chain, which stops rescheduling itself once the
                    // service no longer plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. A user drag seeks the service only while it
                // holds this list, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String s = TimeFormatter.format(progress);
                            setCurrentTime(s);
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Sets the final button state. updatePlayPauseButtons also requires this list to
                // be the service's list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the pause blink and makes the time visible. Both the timer and the view must exist;
     * otherwise nothing changes.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its list afterwards. It then restores
     * the saved scroll row and consumes any pending autoplay the same way onServiceConnected does.
     */
    private void updateRecyclerView() {
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio450629));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Starts playback only when the service is stopped, or paused on another list. A
                // service that is playing, or paused on this list, is not interrupted, but the
                // request is discarded all the same.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean currentPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Rows report their index here; a negative index is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450629");
    }

    /**
     * maxAge, in milliseconds, goes to the manager's LOAD action with the file name
     * "Audio450629_playlist.json". onCreate passes 0 or one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.action.LOAD", null,
                this, Audio450629_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450629_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager's static current playlist with a list built from the key, the load mode
     * and the saved modes. It then sends the four resource array ids for the manager to fill that
     * list and asks for a save afterwards. showRefreshButton starts the refresh indicator, which
     * hideRefreshButton collapses when the reply arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio450629_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = FOLDER_NAME + FILE_SEPARATOR + PLAYLIST_NAME + "_" + PLAYLIST_VERSION;
        playlistExpander.loadMode = LOAD_MODE;
        playlistExpander.shuffleMode = getShuffleModeOrDefault();
        playlistExpander.repeatMode = getRepeatModeOrDefault();
        playlistExpander.ownerClassName = getClass().getName();
        Audio450629_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        serviceIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio450629_track_files);
        serviceIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio450629_track_titles);
        serviceIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio450629_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio450629_track_types);
        serviceIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450629_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshButton();
    }

    /**
     * A preferences file shared by name, separate from getPreferences, which saveScrollPosition
     * uses.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The static current playlist must be set before startService so that the SAVE action finds
     * this list.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.action.SAVE", null,
                this, Audio450629_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450629_playlist.json");
        Audio450629_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Preferences come first. The list's mode, then the service's mode, and finally OFF apply only
     * when no preferences object is available, because readSavedRepeatMode otherwise returns OFF
     * for a missing key.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * A missing key yields "OFF". A stored name must match a RepeatMode constant, or valueOf
     * throws.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String s = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatModeOrDefault, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing key yields SEQUENTIAL. The stored name must match a ShuffleMode constant, or
     * valueOf throws.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String s = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }

        return shuffleMode;
    }

    /**
     * menuInfo is the row index from PlaylistAdapter. Each entry uses the action as its group id
     * and the index as its item id, which onContextItemSelected decodes. An invalid index or a
     * missing playlist adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int menuInfo) {
        if (playlist == null || !playlist.isValidIndex(menuInfo)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(menuInfo);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, menuInfo, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, which setRingtone checks again.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, menuInfo, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, menuInfo, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, menuInfo, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, menuInfo, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids pick the action and item ids carry the track index. Group 6 is track info, 1 to 3
     * set the ringtone, notification and alarm sounds, and 4 shares. Groups 11 to 19 cover
     * download, cache and playback actions and are not added by onCreateContextMenu. An id of -1
     * carries no track index and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // The item is only stored here. showDialog then triggers onPrepareDialog, which starts
            // the fetch for pendingItem.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Each sound type first needs write-settings access and then storage
                    // permission before setRingtone runs. The group id becomes the request code
                    // that carries the type.
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // An item that yields no text is shared as the listening_to text with
                            // the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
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
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams qualify. The play intent
                    // for this index is wrapped in a PendingIntent and handed to the cache service
                    // together with the download.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // IdGenerator supplies a distinct request code for each PendingIntent,
                        // because PendingIntents whose intents differ only in extras would
                        // otherwise match an existing one.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio450629_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", title);
                        }
                        // The manager's load intent travels as a second PendingIntent extra, with
                        // its own request code.
                        Intent loadIntent = Audio450629_PlaylistManager.createLoadIntent(this, "Audio450629_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download goes out as a DOWNLOAD intent with AUTOPLAY set to true.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio450629");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same split as group 11, but a plain download without autoplay.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio450629");
                break;
            case 16:
                // Pause and stop act only when this list is the service's list and the index is
                // its current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Rewinding the current track seeks the service to zero; for any other track
                    // only the cache's stored progress for its uri is reset. The rows are redrawn
                    // if either happened.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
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
        return true;
    }

    /**
     * The pending pair is stored first, because the permission reply reaches
     * onRequestPermissionsResult with only the request code. Without storage permission it asks,
     * after a rationale dialog when the system wants one. With permission already granted, the
     * sound is set at once and the pair is cleared.
     */
    private void applyWithStoragePermission(int requestCode, int contextItemId) {
        pendingRequestCode = requestCode;
        pendingResultCode = contextItemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request uses pendingRequestCode so that the reply
                                        // maps back to the chosen sound type.
                                        ActivityCompat.requestPermissions(Audio450629.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Declining or dismissing clears the pair, so a later reply
                                    // does not act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingResultCode = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingResultCode = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // 1 sets the ringtone, 2 the notification sound and 3 the alarm sound, matching the
            // context menu groups.
            switch (requestCode) {
                case 1:
                    setRingtone(contextItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(contextItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(contextItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingResultCode = -1;
        }
    }

    /**
     * Explains the request, then opens the system write-settings screen for this package.
     * onActivityResult continues with the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int contextItemId) {
        pendingRequestCode = requestCode;
        pendingResultCode = contextItemId;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // The result code is not used. canWriteSettings is checked again, and if access was
            // granted the flow moves on to the storage permission step.
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingResultCode != -1) {
                        applyWithStoragePermission(pendingRequestCode, pendingResultCode);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingResultCode = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types from applyWithStoragePermission, and a grant
        // sets that sound for pendingResultCode. The pair is cleared after every reply, granted or
        // not.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    /**
     * True only for a non-null uri that differs from lastHtml; onPrepareDialog fetches stream
     * metadata only in that case.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            if (!html.equals(lastHtml)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        boolean mediaReady = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mediaReady = true;
        }
        return mediaReady;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API level 23 there is no runtime grant for this, so it always reports true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (Settings.System.canWrite(this)) : true;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, and an item that
     * is not a live stream, and each failure ends in a toast. The ringtone type also needs
     * telephony, while notification and alarm do not. SetRingtoneService receives the item, the
     * playlist key as the folder, and the type.
     */
    private void setRingtone(final int contextItemId, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio450629.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio450629.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        boolean isValid = playlist.isValidIndex(contextItemId);
        AudioItem item = null;
        if (isValid) {
            item = playlist.getItem(contextItemId);
        }
        if (item == null) {
            Toast.makeText(Audio450629.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio450629.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

            Intent serviceIntent = new Intent(Audio450629.this, SetRingtoneService.class);
            serviceIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
            serviceIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
        }
        else {
            Toast.makeText(Audio450629.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int tintColor) {
        // A bgColor of -1 means no background color, so the music controls keep their current
        // color.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(tintColor);
    }

    /**
     * A swatch of -1 takes the toolbar theme's text color; if no toolbar theme exists, accentColor
     * keeps its previous value. tintColor is derived from accentColor through the theme, or equals
     * it when there is no theme. The playback buttons and the time and title texts get
     * accentColor, and the two mode indicators get tintColor.
     */
    private void applyToolbarTheme(int swatch) {

        if (swatch == -1) {

            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = swatch;
            }
        } else {
            accentColor = swatch;
        }

        tintColor = accentColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView = null;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * The pause button shows only while playing and while this list is the service's list;
     * otherwise the play button shows. Exactly one of them is visible when both are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String timeValue) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeValue);
        }
    }

    private void setCurrentTime(String timeValue) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeValue);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title logic elsewhere still sees
     * the last value.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * SEQUENTIAL uses tintColor and SHUFFLE uses accentColor, so an active shuffle stands out.
     * SHUFFLE keeps whatever drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tintValue = -1;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintValue = tintColor;
                    break;
                case SHUFFLE:
                    tintValue = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tintValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles this list, then shuffles the service's list only when there is no list here or
     * hasSameOrder reports a different order, so a service list already in this list's order is
     * not reshuffled. The mode is then saved to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist current = null;
        if (audioService != null) current = audioService.getPlaylist();
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !current.hasSameOrder(playlist)) current.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * OFF uses tintColor. ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS keeps the
     * plain one, both with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int tintValue = -1;
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintValue = tintColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintValue = accentColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintValue = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tintValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, this list, the indicator and preferences in turn; the toast
     * text is optional.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * Moves this list's index first, so the service takes a list already pointing at the chosen
     * track. The item is read through the adapter, and nothing is sent when it is missing or
     * audioService is null. The play intent doubles as the bind intent when the binding has
     * dropped; otherwise the controls update at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Nulling titleView makes updatePlayerUi replace the title with the new track's text.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by which. cancelListener
     * covers dismissing the dialog without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio450629_activity_title);
    }

    /**
     * The controls stub is inflated and the buttons wired first, and the recycler is set up before
     * the playlist branch, whose resource path calls updateRecyclerView at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio450629_activity_title);

        // The controls layout is inflated in place of the stub, and the stub is hidden when
        // inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean needToGetTrackInfo = false;

        // Restores the track info and refresh state that onSaveInstanceState saved under the same
        // keys. A saved pending item means a fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needToGetTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent callerIntent = getIntent();
        if (callerIntent != null) {
            autoPlayTrack = callerIntent.getIntExtra("AutoPlayTrack", -1);
            callerIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it and its broadcast
        // supplies the list; otherwise the list is built here from the resource arrays.
        if (!Audio450629_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio450629_track_types, R.array.Audio450629_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0L;
                if (!showingTrackInfo) {
                    // The max age is 0 while the info dialog is open or a fetch was pending, and
                    // one day otherwise: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                    maxAge = needToGetTrackInfo ? 0L : 1000L*60*60*24;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = FOLDER_NAME + FILE_SEPARATOR +
                        PLAYLIST_NAME + "_" + PLAYLIST_VERSION;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio450629_track_files,
                        R.array.Audio450629_track_titles,
                        R.array.Audio450629_track_descriptions,
                        R.array.Audio450629_track_types);
                resourceExpander.loadMode = LOAD_MODE;
                resourceExpander.shuffleMode = getShuffleModeOrDefault();
                resourceExpander.repeatMode = getRepeatModeOrDefault();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // The service may not be bound yet; in that case any autoplay waits for
                // onServiceConnected.
                updateRecyclerView();
            }
        }
        else {
            // A busy manager will broadcast its result. A fresh start recomputes the expandable
            // flag, and an expansion already in progress shows the refresh indicator.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio450629_track_types, R.array.Audio450629_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio450629_PlaylistManager.isExpanding(this)) showRefreshButton();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyToolbarTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * DIALOG_TRACK_INFO's view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and closing the dialog either way clears showingTrackInfo. Cancelling
     * the progress dialog cancels a running fetch and clears its state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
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
        // Each section (artist, album, year, trackInfoShoutcast and description) is shown with its
        // heading and line only when its text is non-empty. An empty title shows
        // track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetch for the pending item. A live item with a new uri gets stream
            // metadata, an asset gets its embedded tags, and anything else has its tags read from
            // the uri. Each result arrives through a listener and opens DIALOG_TRACK_INFO.
            final AudioItem requestedItem = pendingItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    if (isNewHtml(requestedItem.uri)) {
                        pendingItem = requestedItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(requestedItem, metadata);
                            }
                        });
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{requestedItem.uri});
                        return;
                    }
                    // The same stream as last time is shown at once without fetching again.
                    showTrackInfo(requestedItem, TrackMetadata.empty());
                    return;
                }

                pendingItem = requestedItem;
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                        // The pending fields are cleared first, so a later cancel of the progress
                        // dialog finds nothing to cancel.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // An empty tag title falls back to the item's title.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : requestedItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = requestedItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (requestedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    pendingTask = assetTask;
                    try {
                        String fileName = requestedItem.uri;
                        String folder = playlist != null ? playlist.key : null;
                        // Asset path: with key K and uri "a.mp3" the path is "K/a.mp3"; a null or
                        // empty key uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither an asset nor a live stream has its tags read from the
                // uri.
                StreamInfoTask uriTask = new StreamInfoTask(tagListener);
                pendingTask = uriTask;
                uriTask.execute(new String[]{requestedItem.uri});
                return;
            }
            // With no pending item, for example after a restore without one, the progress dialog
            // is simply closed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Play hands the service this list and its current index, or 0 when there is no list. Prev and
     * next go to the service only while it holds this list; otherwise they move this list's index
     * and redraw the rows. The indicators toggle shuffle and cycle repeat from OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450629");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                // isCurrentPlaylistPlaying includes the null check on audioService that the next
                // line relies on.
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Empty text shows nothing. The toast is created once with empty text and afterwards only
     * given new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            Menu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                shuffleItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            Menu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An item left unhandled here is passed on to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first, so updateRecyclerView can restore it after the
                // expanded list replaces the old one.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio450629");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries count as handled only when a playlist exists; without one
                // they go to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // With a prepared service, the text is built from its now-playing text plus the
                // uri of a shareable current item. Otherwise it comes from this list's current
                // item through buildNowPlayingText, and if both yield nothing, the app name is
                // shared.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, sourceId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle entries change the mode but still report unhandled, so super sees
                // them too.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The refresh entry is kept only when needRefreshAction holds. A showRefreshButton call made
     * before the menu existed is replayed here through progressStarted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshButton();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Without a menu item yet, the request is remembered in progressStarted. With one, the action
     * view expands and the flag resets.
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStarted = false;
        }
        else {
            progressStarted = true;
        }
    }

    /**
     * Collapses the action view if there is one, and drops any remembered request.
     */
    private void hideRefreshButton() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressStarted = false;
    }

    /**
     * Cancels a running info fetch and stops the blink timer; audioService is cleared here and
     * nowhere else.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is stored each time the screen leaves the foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For expandable lists, the manager's saved status picks the next step. EXPANDED expands
     * again, SAVED reloads with a one-day max age of 86,400,000 ms, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio450629_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the reads in onCreate. The dialog's scroll offset is taken from the
     * live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless it is already bound or binding, binds the cache service,
     * registers the three receivers once each, and draws the controls from whatever audioService
     * holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and onStop
            // skips that unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), serviceConnection2, Context.BIND_AUTO_CREATE);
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450629.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService can still hold the instance from before onStop, so the controls show that
        // instance's state until the new connection arrives.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds both services, unregisters the receivers, drops the cached views and
     * collapses the refresh indicator.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio450629_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever a bind was requested. Both flags reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(serviceConnection2);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // seekBar and titleView are dropped so that the next updatePlayerUi and setTrackTitle look
        // them up again.
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True whenever the service holds this same playlist, whatever its playback state, and not
     * only while it plays.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Matches the cache entries for this list against disk and playback on a worker thread,
     * reading the activity through host. Its Boolean result says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio450629 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean stateChanged = false;
            // The list and service are read once, so main-thread changes do not reach this loop.
            final Playlist playlist = host.playlist;
            final AudioService audioService = host.audioService;

            if (playlist != null && host.cacheService != null) {
                // Wi-Fi is checked once per run, and queued downloads start only on Wi-Fi.
                boolean isWifiOnline = NetworkState.isWifi();

                if (audioService != null) {
                    final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrackItem = isCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean itemIsCurrent = item.matches(currentTrackItem);

                            if (host.cacheService.hasEntry(uriString)) {
                                CacheItem cacheItem = host.cacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    // A cached entry whose file is missing is unflagged.
                                    boolean haveLocalFile = host.cachedFileExists(uriString);
                                    if (!haveLocalFile) {
                                        host.cacheService.setDownloaded(uriString, false);
                                        stateChanged = true;
                                    }
                                } else {
                                    // An entry marked DOWNLOADED but not flagged as cached is
                                    // flagged when its file exists, and reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveLocalFile = host.cachedFileExists(uriString);
                                        if (haveLocalFile) {
                                            host.cacheService.setDownloaded(uriString, true);
                                        } else {
                                            host.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                        }
                                        stateChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (isWifiOnline && state == CacheItem.CacheState.QUEUED) {
                                    // Live streams and items that are not downloadable stay
                                    // queued.
                                    boolean allowQueue = item.isDownloadable() && !item.type.isLiveStream();
                                    if (allowQueue) host.cacheService.downloadFile(item.uri);

                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Example: track 2, still marked PLAYING while the service
                                    // plays track 4, becomes STOPPED.
                                    boolean stopCurrent = !isCurrentPlaylist || !itemIsCurrent;
                                    if (stopCurrent) {
                                        host.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                        stateChanged = true;
                                    }

                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves the entry
                            // unchanged.
                            if (isCurrentPlaylist && itemIsCurrent) {
                                CacheItem.CacheState updateState;
                                if (audioService.isPlaying()) {
                                    updateState = (audioService.isStreaming()) ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    updateState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                host.cacheService.setStatus(uriString, updateState);
                                stateChanged = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the file check runs, and continue skips entries that
                    // need no change, so stateChanged is set only when something changed.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (host.cacheService.hasEntry(uriString)) {
                                CacheItem cacheItem = host.cacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    boolean haveLocalFile = host.cachedFileExists(uriString);
                                    if (!haveLocalFile) {
                                        host.cacheService.setDownloaded(uriString, false);

                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveLocalFile = host.cachedFileExists(uriString);
                                        if (haveLocalFile) {
                                            host.cacheService.setDownloaded(uriString, true);
                                        } else {
                                            host.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            }

            return stateChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only for a run that was not cancelled, that
         * changed something, and while the recycler exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean stateChanged = (Boolean) result;
            if (!isCancelled() && stateChanged && host.recycler != null) {
                RecyclerView.Adapter adapter = host.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

}
