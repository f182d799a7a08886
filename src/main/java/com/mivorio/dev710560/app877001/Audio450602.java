/*
 * Runs a playlist screen for audio tracks. It binds to AudioService for playback and to
 * AudioCacheService for download state, lists the tracks in a RecyclerView through
 * PlaylistAdapter, and drives a seek bar, play/pause buttons and shuffle/repeat indicators. The
 * playlist is either built straight from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio450602_PlaylistManager, whose broadcasts replace the activity's list and push it
 * to the service. Bindings and local broadcast receivers are set up in onStart and torn down in
 * onStop, and the service connection callback re-syncs the UI and starts any pending autoplay.
 * Context menu groups route to playback, caching, sharing, track-info dialogs and setting a track
 * as a system sound behind permission prompts.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so row taps and long presses come back here with a playlist position.
 */
public class Audio450602 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoExpand = true;
    /**
     * Preferences file that holds the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE. It is separate from the activity preferences from getPreferences, which hold
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent is reachable under the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return (themeHelper.isReachable(this, "material"));
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event": the activity type lowercased, plus a fixed suffix.
     */
    private static String getAnalyticsEvent() {
        String activityType = "Audio".toLowerCase();
        return activityType + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio450602_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // display rotation at creation time
    private int sourceId = -1;

    int appNameIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Hold the request type (1 ringtone, 2 notification, 3 alarm) and the playlist position while
     * a write-settings or storage-permission prompt is open; -1 in either means nothing is
     * pending. Going by the assignments in setAsSystemSound and requestWriteSettings, pendingIndex
     * carries the type and pendingType carries the position.
     */
    private int pendingIndex = -1, pendingType = -1;
    private Playlist playlist;
    /**
     * Replaced in onStart with the player type from PodcastPreferences; STREAM applies only until
     * then.
     */
    private PlayerType audioQuality = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = -536870913, inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested marks a bindService call made
     * before the connection arrives, so onStart does not bind twice and onStop still unbinds when
     * the connection never came up.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and their
     * handlers in onContextItemSelected. The three system-sound flags start false and sharing
     * starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Toggled by the blink runnable on each tick; when true, the next tick shows the current-time
     * label, otherwise it hides it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Track position from the launching intent's AutoPlayTrack extra; -1 means none. The first of
     * refreshList or onServiceConnected to see both a playlist and a bound service consumes it,
     * resetting it to -1 whether or not it could play.
     */
    private int autoPlayTrack = -1;
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView titleView, currentTimeView, totalTimeView;
    private ImageButton pauseButton, playButton;
    private SeekBar seekBar;
    private View trackInfoView;

    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and compared against the
     * no_track string to decide whether the service's now-playing text may replace it.
     */
    private String statusText;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    TrackInfoTask infoTask;
    AudioItem pendingItem;
    /**
     * refreshPending, when true, starts track 0 on the next connect or refresh.
     * startProgressWhenReady defers expanding the refresh action until the menu exists.
     * needRefreshAction keeps the refresh menu item. playlistExpandable selects the
     * PlaylistManager load path.
     */
    private boolean refreshPending, startProgressWhenReady, needRefreshAction, playlistExpandable;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Uri of the last live stream whose metadata fetch produced null; hasNewHtml returns false for
     * that same uri, so the fetch is not repeated.
     */
    volatile String lastBadHtml;
    private PlaylistCacheMonitor pendingLoad;

    private AudioService audioService;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * The runnable flips the current-time label between visible and invisible on each tick, which
     * makes the time blink while paused. BlinkTimer decides when ticks happen, and
     * resetCurrentTimeBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

    /**
     * Copies the service position into the seek bar and time label, then reposts itself on the
     * seek bar after 1000 ms while the service reports playing. The loop therefore ends by itself
     * once playback stops or pauses. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read through the binder's serviceRef; the null checks below cover a
            // null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                // Reconnecting while this list is paused restarts the blinking time label.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            // If the service has no list or an empty one, it adopts this activity's playlist
            // without autoplay. If it already holds an equivalent list, the activity switches to
            // the service's instance so both share one cursor, and the adapter is pointed at it.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(p)) {
                        // service already holds this list; make it the current list
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) a.setPlaylist(p);
                    }
                    // Playback may start here only when the service is stopped, or paused on a
                    // different list; a paused session on this same list is left for the user to
                    // resume. Example: autoPlayTrack 3 with the service stopped plays track 3,
                    // then autoPlayTrack becomes -1 so a reconnect does not replay it.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                    if (autoPlayTrack >= 0) {
                        // autoplay requested
                        if (canPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        refreshPending = false;

                    } else if (refreshPending) {
                        if (canPlay) {
                            playTrack(0);
                        }
                        refreshPending = false;
                    }
                }
            }
            // Redrawn after binding because getShuffleMode and getRepeatMode can fall back to the
            // service when preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Opens the shared cache file and folds in the entries from the per-activity file
            // through mergeAndDelete. It then starts a CacheSyncTask that reconciles each playlist
            // entry's cache state with the disk and with playback; onStop cancels that task.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio450602_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio450602.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * False when either the service or the playlist is missing; otherwise delegates to isSameAs
     * against the service's list. Most UI updates, and the whole AudioServiceReceiver, are gated
     * on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingThis = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            playingThis = playlist.isSameAs(p);
        }
        return playingThis;
    }

    /**
     * SHUFFLE tints the current drawable with activeColor. SEQUENTIAL and any other mode restore
     * the shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode m) {
        ImageButton siv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (siv != null) {
            switch (m) {
                case SHUFFLE:
                    siv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    siv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    siv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    siv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    siv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the repeat icon in inactiveColor, ALL_TRACKS the same icon in
     * activeColor, and ONE_TRACK the repeat-one icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode m) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (m) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the seek bar up on each call because onStop clears the field. When the service plays
     * this list, it enables the bar and, once the track is prepared, sets the maximum to the
     * duration in the same units as getPosition, shows current and total times, and starts
     * progressUpdater if playing. Otherwise it resets the controls, the title and the blink, and
     * redraws the list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // is not cached yet, or the current text is null or the no_track placeholder.
                    // An error or status message therefore stays until playTrack clears titleView.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this list, but the time label
                // follows the thumb either way. Calls to setProgress from code arrive with
                // fromUser false and are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                // No session on this list: the bar is disabled and all labels return to their idle
                // values.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetCurrentTimeBlink();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            }
        }
    }

    // true if the cache service has the given file on disk
    private boolean isCachedFilePresent(String fileName) {
        // An unbound cache service, or a null or empty name, counts as not present; otherwise the
        // service maps the name to a path that is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs in the background through AsyncTask and walks the playlist, reconciling each entry's
     * cache record with the file on disk and, when the audio service is bound, with what that
     * service is playing. It returns whether any record changed, so onPostExecute redraws the list
     * once. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio450602 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Queued downloads start only when this reports online; otherwise they stay queued
                // for a later pass.
                boolean mobileAvailable = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), so no
                    // entry counts as current and every PLAYING or STREAMING record in this list
                    // is set to STOPPED.
                    boolean playing = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // walk between entries.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            boolean current = ai.matches(currentItem);
                            // update download status
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    // A downloaded flag survives only while the cached file
                                    // still exists. For example, an entry marked
                                    // downloaded whose file is gone loses the flag and counts as a
                                    // change.
                                    if (!activity.isCachedFilePresent(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(uri)) {
                                        // file is OK
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // file was moved or deleted
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Only downloadable, non-live items leave the queue here; live
                                // streams and other items stay queued.
                                if (mobileAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable()) {
                                        if (!ai.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(ai.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming is reset to
                                    // STOPPED when it is not the service's current item on this
                                    // list.
                                    if (!playing || !current) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // status from the audio service overrides the cache status
                            if (playing && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flag is reconciled and
                    // playback states are left alone; changed is set only for entries whose flag
                    // or state was rewritten.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;

                            // update download status
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // Example: a cached record whose file still exists is skipped by
                                // continue; if the file is gone, its flag is cleared and the entry
                                // counts as changed.
                                if (ci.cached) {
                                    if (activity.isCachedFilePresent(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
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
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {

            // The result arrives boxed from doInBackground; a cancelled task or an unchanged list
            // skips the redraw.
            Boolean changed = (Boolean) o;
            if (!isCancelled() &&
                    changed && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            }

        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Replaced on each cache connection, and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, the
        // RecyclerView and its layout manager exist before refreshList can attach an adapter, and
        // saved state is read before choosing how to load the playlist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio450602_activity_title);

        ViewStub mc = (ViewStub) findViewById(R.id.music_controls);
        if(mc!=null) {
            // set layout automatically so that music_controls
            // can be in a different XML file in other build types
            mc.setLayoutResource(R.layout.music_controls);
            mc.setInflatedId(View.NO_ID);
            if (mc != null) {
                View inflated = mc.inflate();
                // When inflation yields no view, the stub is hidden.
                if(inflated==null){
                    mc.setVisibility(View.GONE);
                }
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // startingAtFirstTimeInit becomes true when a track info dialog was showing or a lookup
        // was pending, which makes the load below pass a max age of 0 instead of 24 hours.
        boolean startingAtFirstTimeInit = false;
        if (savedInstanceState != null) {
            startingAtFirstTimeInit = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startingAtFirstTimeInit;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startingAtFirstTimeInit = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title before the service connects.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification extra is read, but its value is not kept.
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file with a max age of 86400000 ms (24*60*60*1000), or 0 as described above, and a fixed
        // playlist is built from the four resource arrays and shown at once. While a load is in
        // progress, the receiver delivers the list later, and only the refresh action is shown
        // during expansion.
        if (!Audio450602_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio450602_track_types,
                    R.array.Audio450602_track_files);


            if(playlistExpandable){
                long maxAge = 0;
                if (!showingTrackInfo && !startingAtFirstTimeInit) {
                    maxAge = 86400000; // 24 hours in millisecs
                }
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                // The key and owner class name tie this list to this activity; shuffle and repeat
                // come from preferences.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio450602/playlist_7";
                pe = pe.fromResources(this,
                        R.array.Audio450602_track_files, R.array.Audio450602_track_titles, R.array.Audio450602_track_descriptions, R.array.Audio450602_track_types);
                pe.loadMode = Playlist.LoadMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // Expandability is computed again only on a fresh start; after recreation it was
            // restored from the saved bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio450602_track_types,
                        R.array.Audio450602_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio450602_PlaylistManager.isExpanding(this)){
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) sourceId = display.getRotation();

        // -1 tells applyToolbarColors to derive colors from the toolbar theme.
        applyToolbarColors(-1);


    }

    /**
     * Shows pause and hides play only when active is true and the service is on this list. In
     * every other case play is visible and pause is gone, so playback of another list still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean showingMine = (active && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showingMine) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showingMine) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetCurrentTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is not found, so the saved state and the
     * comparisons against no_track stay consistent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(title);
    }

    /**
     * The view is cached on first use; onStop does not clear this field or totalTimeView.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Request code for the system write-settings screen; it stays clear of 1 to 3, which serve as
     * permission request codes.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a pending request resumes only if writing is
        // now allowed; otherwise the pending pair is dropped.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if(canWriteSettings()){
                if(pendingIndex != -1 && pendingType != -1) {
                    setAsSystemSound(pendingIndex, pendingType);
                }
            } else {
                pendingIndex=-1;
                pendingType=-1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 no runtime grant is needed to write system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request, then asks the user to open the system settings screen for this package.
     * Confirming launches it for a result handled in onActivityResult; the negative button,
     * another button or a cancel clears the pending pair.
     */
    private void requestWriteSettings(int requestType, int itemIndex) {
        pendingIndex = requestType;
        pendingType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)  {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            // Falls through to default, so the negative button and any other
                            // button clear the request in the same way.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                            default:
                                // remove pending request
                                pendingIndex = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)  {
                        // remove pending request
                        pendingIndex = -1;
                        pendingType = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument in its
     * switch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveCallback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveCallback)
                .setNegativeButton(android.R.string.cancel, positiveCallback)
                .setOnCancelListener(cancelCallback);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Requires WRITE_EXTERNAL_STORAGE before calling setRingtone. Without it, a rationale dialog
     * or a direct request is shown, with the request type 1, 2 or 3 as the request code so
     * onRequestPermissionsResult can map the grant back to a sound type. With it, the type picks
     * ringtone, notification or alarm at once and the pending pair is cleared. Example: type 2 for
     * row 5 with permission held calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void setAsSystemSound(int requestType, int itemIndex) {
        pendingIndex = requestType;
        pendingType = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain asynchronously; the permission is requested again
                // once the user has seen the explanation.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)  {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingIndex, which holds the
                                        // request type set just above.
                                        ActivityCompat.requestPermissions(Audio450602.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingIndex);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked
                                    default:
                                        // remove pending request
                                        pendingIndex = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)  {
                                // remove pending request
                                pendingIndex = -1;
                                pendingType = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // WRITE_EXTERNAL_STORAGE permission already granted
            switch (requestType) {
                case 1:
                    setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingIndex = -1;
            pendingType = -1;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingIndex = -1;
        pendingType = -1;
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions; both branches are empty, so a
     * broadcast changes nothing here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // receive messages from SetRingtoneService

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * onReceive does nothing with the broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // receive messages from AudioCacheService

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reuses one Toast, so rapid mode changes replace its text instead of queueing new toasts;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 takes the text color of the toolbar theme as activeColor, keeping the
     * previous value when that theme attribute is 0; any other value is used directly.
     * inactiveColor is the theme's secondary color derived from activeColor, or activeColor itself
     * when there is no toolbar theme. Transport controls and time labels get activeColor, and the
     * shuffle and repeat icons inactiveColor until their indicators are redrawn.
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == -1) {
            int tbTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(tbTheme!=0){
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbTheme));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;
        int tbTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(tbTheme!=0){
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tbTheme), this.activeColor);
        }

        ImageView ibtn = (ImageView) findViewById(R.id.play);
        if (ibtn != null) {
            ibtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ibtn = (ImageView) findViewById(R.id.pause);
        if (ibtn != null) {
            ibtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(this.activeColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(this.activeColor);

        ibtn = (ImageView) findViewById(R.id.prev);
        if (ibtn != null) {
            ibtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ibtn = (ImageView) findViewById(R.id.next);
        if (ibtn != null) {
            ibtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(this.activeColor);
    }


    @Override
    protected void onToolbarSwatchReady(int actionbarColor, int accentColor) {
        // A toolbar color of -1 leaves the controls background alone; the accent color then goes
        // through applyToolbarColors, where -1 again means use the toolbar theme.
        if(actionbarColor!=-1) {
            toolbarColor = actionbarColor;
            LinearLayout lo = (LinearLayout) findViewById(R.id.music_controls);
            if (lo != null) lo.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(accentColor);
    }

    private int toolbarColor;

    /**
     * Checks in order: mounted external storage, a playlist, a valid index with a non-null item,
     * that the item is not a live stream, and for ringtones that the device has telephony. Each
     * failure shows a toast. On success, SetRingtoneService receives the item, the playlist key as
     * folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(index)) {
                    ai = playlist.getItem(index);
                }
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        // Live streams have no length and cannot be a ringtone, so show message to user.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isNotGsmPhone is true when a phone radio is present, so a ringtone is
                    // refused on devices whose phone type is NONE; notification and alarm sounds
                    // skip this check.
                    if (!isNotGsmPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones can only be set on devices with telephony.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Create and start a background process to set ringtone.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
                    intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // true if there is no telephony manager or the device has a phone radio
    private boolean isNotGsmPhone(){
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // return true if external storage is available for read and write
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Get the name of the sound type for the toasted error combined in case of unable to set sound.
    private String getSoundTypeName(int soundType) {
        // Any type other than the three RingtoneManager constants throws; every caller in this
        // class passes one of those three.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Cancels the running track info task, drops the pending item and the service reference, and
     * stops the blink timer before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before that, it sets
     * startProgressWhenReady, so onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    /**
     * Also clears the deferred flag, so a menu created later starts collapsed.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Hands the playlist to the manager through its static current-playlist slot before starting
     * the SAVE action, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.action.SAVE", null,
                this, Audio450602_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", PODCAST_PLAYLIST_FILENAME);
        Audio450602_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }


    /**
     * Results return as broadcasts handled by PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.action.LOAD", null, this,
                Audio450602_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", PODCAST_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * File name under which the manager loads and saves this activity's playlist.
     */
    private static final String PODCAST_PLAYLIST_FILENAME = "Audio450602_playlist.json";

    /**
     * Attaches a PlaylistAdapter on the first call and swaps its playlist afterwards, then
     * restores the saved scroll position. It then applies the same autoplay rule as
     * onServiceConnected, so whichever of the two runs with both a playlist and a service starts
     * the pending track.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter a = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio450602);
                recyclerView.setAdapter(a);
            } else {
                PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                if (a != null) a.setPlaylist(playlist);
            }
            restoreListPosition();

            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        Playlist p = audioService.getPlaylist();
                        boolean sameList = playlist.isSameAs(p);
                        if (audioService.isStopped() ||
                                audioService.isPaused() && !sameList) {
                            // player is stopped
                            // or it is paused on a different list
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        Playlist p = audioService.getPlaylist();
                        boolean sameList = playlist.isSameAs(p);
                        if (audioService.isStopped() ||
                                audioService.isPaused() && !sameList) {
                            // player is stopped
                            // or it is paused on a different list
                            playTrack(0);
                        }
                        refreshPending = false;
                    }
                }
            }
        }
    }

    /**
     * Because of the SEQUENTIAL default, null comes back only when no preferences object is
     * available. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShufflePref(){
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs = getPrefs();
        if(prefs!=null){
            ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return ret;
    }

    /**
     * Same scheme as loadShufflePref, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatPref(){
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = getPrefs();
        if(prefs!=null){
            ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return ret;
    }

    /**
     * Tries the preference first, then the activity's playlist, then the service, then SEQUENTIAL.
     * Because loadShufflePref has a default, the later sources apply only when preferences are
     * unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode ret = loadShufflePref();
        if(ret==null) {
            if(playlist!=null) {
                ret = playlist.shuffleMode;
            } else if(audioService!=null){
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    /**
     * Same fallback order as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode ret = loadRepeatPref();
        if(ret==null) {
            if(playlist!=null) {
                ret = playlist.repeatMode;
            } else if(audioService!=null){
                ret = audioService.getRepeatMode();
            } else {
                ret = Playlist.RepeatMode.OFF;
            }
        }
        return ret;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position plays at once and logs a Play event.
        if (position < 0) return;
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450602");

    }

    // context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position, and each item id is the row position, so
        // onContextItemSelected can find the item again. A null item still gets the action entries
        // under a generic header, but no track info entry. The ringtone entry also requires
        // telephony, as checked by isNotGsmPhone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isNotGsmPhone()) {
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

    /**
     * Moves the playlist cursor first, then reads the item from the adapter; nothing is sent
     * unless that item exists and the service reference is set. The service gets this playlist and
     * a play intent carrying the position. titleView is cleared so the next updateSeekBar accepts
     * the new now-playing text. If the connection is not up yet, it binds with the same intent,
     * and onServiceConnected then refreshes the seek bar.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = a != null ? (AudioItem) a.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Publishes a playlist carrying this activity's key, modes and owner, then asks the manager to
     * fill it from the four resource arrays and save the result to the playlist file. The refresh
     * action stays expanded until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio450602_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio450602/playlist_7";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio450602_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450602_track_files);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450602_track_titles);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450602_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450602_track_types);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", PODCAST_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play resumes from the playlist's current index, or from 0 without a playlist, on player
        // type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio450602");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next drive the service when it plays this list. Otherwise they only
            // move this playlist's cursor and redraw the rows, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // The menu item id carries the playlist position set in onCreateContextMenu, and the
        // group id selects the action. Id -1 and unknown groups go to the superclass.
        int groupId = item.getGroupId();
        // Track info shows progress dialog 3; its onPrepareDialog starts the lookup for
        // pendingItem.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem ai = playlist.getItem(itemId);
                if (ai != null) {
                    pendingItem = ai;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each system-sound group goes straight to setAsSystemSound when settings may be
                // written, or first through the write-settings prompt, which resumes the request
                // on return.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSystemSound(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSystemSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSystemSound(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                // The share text is the item's formatted now-playing line, or a listening_to line
                // with the app name when the item yields nothing.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            String msg = formatNowPlaying(ai);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // For a downloadable, non-live item this builds a PendingIntent that plays this
            // position on AudioService. That intent carries a second PendingIntent that reloads
            // the playlist file, and each gets a fresh IdGenerator request code so the two do not
            // replace each other. The cache service then downloads with the play intent for
            // autoplay, directly when bound or through a DOWNLOAD service intent.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = ai.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio450602_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio450602_PlaylistManager.createLoadIntent(this, PODCAST_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio450602");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // Downloads without autoplay: through a service intent when the cache
                        // service is not bound, or directly when it is.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", ai.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(ai.uri);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio450602");
                break;
            // Pause and stop apply only when the service is on this list and this row is its
            // current index.
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the service's current row, this seeks to 0 and resets the stored progress. For
            // any other row it resets only the stored progress, which needs the cache service. The
            // list is redrawn when either happened.
            case 18:
                // rewind to start
                if (audioService != null && playlist != null) {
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
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) a.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // delete download
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", ai.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(ai.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh saves the scroll position before expanding, so refreshList can restore it. The
        // shuffle items leave handled false, so the superclass also receives them; the result is
        // handled, or else whatever the superclass returns.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio450602");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // With a prepared service, the text is listening_to plus the now-playing text,
            // followed by the current item's uri when it is shareable; otherwise the playlist's
            // current item is formatted. Example: now playing "Tune" with a shareable uri u gives
            // the listening_to text for "Tune", a space, then u. An empty result falls back to the
            // app name.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, nowPlaying);
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isShareable())
                        if (msg.length() > 0) msg += " " + ai.uri;
                        else msg = ai.uri;
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        msg = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with a share icon when shareInMenu is set,
        // and removed otherwise. The refresh item is kept and remembered only when
        // needRefreshAction is true, and a progress request made before the menu existed is
        // applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current modes. Any shuffle mode other than
        // SEQUENTIAL checks the on entry, and any repeat mode other than ALL_TRACKS or ONE_TRACK
        // checks off.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int stateId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode sm_mode = getShuffleMode();
                switch (sm_mode) {
                    case SEQUENTIAL:
                        stateId = R.id.shuffle_mode_off;
                        break;
                }
                MenuItem stateItem = sm.findItem(stateId);
                if (stateItem != null) stateItem.setChecked(true);
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode r_mode = getRepeatMode();
                int stateId = R.id.repeat_mode_off;
                switch (r_mode) {
                    case ALL_TRACKS:
                        stateId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        stateId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem stateItem = sm.findItem(stateId);
                if (stateItem != null) stateItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Switching to SHUFFLE shuffles the activity's list. The service's list gets the mode too, and
     * is shuffled only when there is no local playlist or hasSameOrder reports a different order.
     * The mode is saved with commit, which writes synchronously, and the toast is skipped for null
     * or empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist(): null;
        if (p != null) {
            p.shuffleMode = mode;
            boolean same = (playlist != null);
            if(same)  same &= p.hasSameOrder(playlist);
            if (mode == Playlist.ShuffleMode.SHUFFLE && !same) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null){
            SharedPreferences.Editor e = prefs.edit();
            if(e!=null){
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, redraws the indicator, saves
     * the mode with commit and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null){
            SharedPreferences.Editor e = prefs.edit();
            if(e!=null){
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * Builds "title (artist, album, year)" from the non-empty parts, or the bare title when all
     * three are empty, then appends the uri when the item is shareable. Example: title "Song",
     * artist "A", no album, year "1999", shareable uri u gives "Song (A, 1999) u", wrapped in
     * listening_to. Without a title only the uri is used, and nothing at all gives "".
     */
    private String formatNowPlaying(AudioItem ai){
        String np = "";
        if (ai != null) {
            if (ai.title != null && ai.title.length() > 0) {
                if (ai.artist != null && ai.artist.length() > 0 ||
                        ai.album != null && ai.album.length() > 0||
                        ai.year != null && ai.year.length() > 0) {

                    np += ai.title + " (";
                    boolean artistPresent = false;
                    boolean albumPresent = false;
                    if (ai.artist != null && ai.artist.length() > 0) {
                        artistPresent = true;
                        np += ai.artist;
                    }
                    if (ai.album != null && ai.album.length() > 0) {
                        if (artistPresent) np += ", ";
                        albumPresent = true;
                        np += ai.album;
                    }
                    if (ai.year != null && ai.year.length() > 0){
                        if(artistPresent || albumPresent) np += ", " + ai.year;
                        else np += ai.year;
                    }
                    np += ")";
                } else {
                    np += ai.title;
                }

                // add link
                if (ai.isShareable()) {
                    if(np.length()>0) np += " ";
                    np += ai.uri;
                }
            }
            else if (ai.uri != null && ai.uri.length() > 0)
                np += ai.uri;
        }
        return np.length() > 0 ? getString(R.string.listening_to, np) : "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause(){
        super.onPause();
        saveListPosition();
        retainingInstance = false;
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
     * Reads listIndex from the activity's own preferences from getPreferences, not the mode file
     * from getPrefs; it is 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int idx = 0;
            idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(idx);
        }
    }

    /**
     * Uses the first completely visible row; NO_POSITION, as when no row is fully visible, becomes
     * 0. The player state and current track are saved with it when a playlist exists.
     */
    private void saveListPosition() {
        int idx;

        if (layoutManager != null) {
            idx = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (idx == RecyclerView.NO_POSITION) idx = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", idx);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate. The scroll offset of an open track info
        // dialog is captured now, because the dialog view is built again after recreation.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 shows track info from the trackInfo fields and clears showingTrackInfo when
        // closed. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the lookup
        // and removes the dialog, so it is created again next time.
        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)  {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog)  {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)  {
                        // cancelled by user
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 fills its view each time it is shown; dialog 3 is where the track info lookup
        // actually starts, using pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = null;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Each optional field hides its heading, divider and text together when empty,
                    // so no blank sections are shown.
                    View ahdr = trackInfoView.findViewById(R.id.artist_heading);
                    View al = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (ahdr != null) ahdr.setVisibility(View.VISIBLE);
                        if (al != null) al.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ahdr != null) ahdr.setVisibility(View.GONE);
                        if (al != null) al.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View lbhdr = trackInfoView.findViewById(R.id.album_heading);
                    View ll = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (lbhdr != null) lbhdr.setVisibility(View.VISIBLE);
                        if (ll != null) ll.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lbhdr != null) lbhdr.setVisibility(View.GONE);
                        if (ll != null) ll.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View yhdr = trackInfoView.findViewById(R.id.year_heading);
                    View yl = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yhdr != null) yhdr.setVisibility(View.VISIBLE);
                        if (yl != null) yl.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yhdr != null) yhdr.setVisibility(View.GONE);
                        if (yl != null) yl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View schdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View sl = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (schdr != null) schdr.setVisibility(View.VISIBLE);
                        if (sl != null) sl.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (schdr != null) schdr.setVisibility(View.GONE);
                        if (sl != null) sl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View dhdr = trackInfoView.findViewById(R.id.description_heading);
                    View dbl = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (dhdr != null) dhdr.setVisibility(View.VISIBLE);
                        if (dbl != null) dbl.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll runs after layout, when the restored
                                // trackInfoScrollY can take effect.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run()  {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (dhdr != null) dhdr.setVisibility(View.GONE);
                        if (dbl != null) dbl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch server metadata unless this uri's last fetch failed (see
                    // hasNewHtml); in that case the item's own title and description show at once.
                    if (item.type.isLiveStream()) {
                        // get metadata from server
                        if (hasNewHtml(item.uri)){
                            pendingItem = item;
                            MetadataFetchTask.Listener cb = new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(cb);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }else{
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // check info in the file's metadata
                        pendingItem = item;
                        TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(String title, String album, String artist, String year) {
                                // The file's artist, album and year go under the item's own title.
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                setTrackInfo(item, null);
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are opened through AssetManager.openFd, prefixed with the
                        // playlist key as folder when the key is non-empty; for example, key k and
                        // uri a.mp3 give k/a.mp3. Other items go to StreamInfoTask with their uri.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            infoTask = task;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.key : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the dialog falls back to the
                                // item's own fields; the switch is posted, so it runs after this
                                // prepare call returns.
                                e.printStackTrace();
                                // clean up
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(cb);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed on a later pass of the
                    // main loop.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * False for a null uri, or for the uri recorded as the last failed metadata fetch.
     */
    private boolean hasNewHtml(String displayUri) {
        return (displayUri!=null && !displayUri.equals(lastBadHtml));
    }

    // fill the track info fields from the item and the stream metadata
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata counts only when it is non-null and not the same object as
        // TrackMetadata.empty(). Example: item "Radio X" with song title "Tune" gives "Radio X",
        // two line separators, then "Tune". The stream block lists online or offline status,
        // current and unique listeners, peak, maximum and bitrate, one per line.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = ((metadata.getSongTitle().length() > 0) ?
                    item.title + crlf + crlf + metadata.getSongTitle() :
                    item.title);
            trackInfoShoutcast =
                    getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    crlf +

                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    crlf +

                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    crlf +

                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    crlf +

                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blank here (a file's tags are filled in afterwards); only the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then, on the handler, replaces the progress dialog
     * with the info dialog. A null metadata result records the uri in lastBadHtml, so hasNewHtml
     * skips fetching that stream again.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run()  {
                removeDialog(3);
                setTrackInfo(item, metadata);
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);
                if (metadata == null) {
                    lastBadHtml = item.uri;
                }
            }
        });
    }

    // push a newly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newList) {
        // When the service already has a list that does not match the activity's playlist, it is
        // replaced only if isSameAs the new list. In that case the service's current item is
        // located in the new list, and made current when found. The service's playback state is
        // copied onto the new list before it is installed, and startPosition is reset to 0. In the
        // receiver, playlist already refers to newList when this runs.
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkIntegrity();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newList)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The old index is kept when its item still equals the service's current item;
                    // otherwise the search uses newList.indexOf, then indexOfUri. Example: an
                    // index of -1 after both searches leaves the new list's cursor unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        // reload playlist in case it was updated while we were on another
        // activity
        if (playlistExpandable) {
            AdLoader.reset();
            // EXPANDED status re-expands from resources; SAVED reloads the saved file when it is
            // at most one day old (24*60*60*1000 = 86400000 ms); any other status does nothing.
            PlaylistStatus st = Audio450602_PlaylistManager.readStatus(this);
            if (st == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (st == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // one day old
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    public void onStart() {
        // Reads the player type, and binds AudioService with a START intent unless it is bound or
        // a bind is pending. It binds AudioCacheService and stores bindService's boolean result as
        // cacheBound, registers the three local receivers when not already registered, then
        // refreshes the seek bar, which shows the idle state until the service connects.
        super.onStart();
        audioQuality = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev710560.app877001.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();

    }

    @Override
    public void onStop() {
        // Mirrors onStart: saves an expandable playlist unless the manager is already saving,
        // cancels the cache sync, unbinds both services and unregisters the receivers. It also
        // drops the seek bar and title view, so they are looked up again. The audio service is
        // also unbound when only bindRequested is set, since bindService may have succeeded before
        // any connection arrived.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio450602_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On LOADED or EXPANDED, replaces the activity's playlist with the manager's current one,
     * keeping the shuffle and repeat modes that were computed before the swap.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // receive messages from PlaylistManager
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is true when the service has no list, or holds one equal to the old
                // playlist; in either case the service is given the new list too.
                boolean playing = false;
                if (audioService != null) {
                    playing = true;
                    Playlist p = audioService.getPlaylist();
                    if (p != null)
                        playing = p.isSameAs(playlist);
                }

                Playlist.RepeatMode r_mode = getRepeatMode();
                Playlist.ShuffleMode sh_mode = getShuffleMode();


                Playlist pl = Audio450602_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = r_mode;
                    playlist.shuffleMode = sh_mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again at once; the expanded case skips this step
                    // because expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved list; get from resources and save it
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    playing = true;
                    Playlist p = audioService.getPlaylist();
                    if (p != null)
                        playing = p.isSameAs(playlist);
                }
                Playlist pl = null;
                Playlist.RepeatMode r_mode = getRepeatMode();
                Playlist.ShuffleMode sh_mode = getShuffleMode();

                pl = Audio450602_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = r_mode;
                    playlist.shuffleMode = sh_mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app877001.Audio450602.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant;
                    // only ERROR_EXPANDING changes the UI, by collapsing the refresh action.
                    PlaylistStatus pstat = PlaylistStatus.valueOf(status);
                    switch (pstat) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        // receive messages from AudioService
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is on this activity's list, so
            // playback started from another screen leaves these controls untouched.
            if(!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
                String aps = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(aps);
                // Stopped resets the bar, time and blink, and blanks a real title. Playing rereads
                // the service through updateSeekBar, which also starts the progress loop. Paused
                // shows play and starts blinking. Preparing shows the new now-playing text with
                // pause visible at 0:00. The rows are redrawn after any state.
                switch (ps) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetCurrentTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            } else if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the title holds real
                // text, the new text is replaced by an empty string.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
                // A non-null error message from the service becomes the title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

}
