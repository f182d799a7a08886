/*
 * Shows one playlist of audio tracks and drives its playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies. onStart binds both services and registers
 * local broadcast receivers; onStop saves the playlist and undoes both. The playlist is either
 * built from resource arrays or requested from Audio450632_PlaylistManager, whose broadcasts
 * replace it and hand it to the service. Service broadcasts, a one-second polling runnable and a
 * blink timer keep the seek bar, times, title and buttons current. Context menu actions fetch
 * track info in background tasks, share text, manage cached files or set a ringtone after
 * permission prompts.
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
 * The activity is its own click, item-click and context-menu listener. refreshAdapter passes it as
 * the first three PlaylistAdapter constructor arguments, and onCreate installs it on each music
 * control button.
 */
public class Audio450632
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so all instances of this activity share one checker; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi and the Stopped and now-playing handlers compare it with the no_track
     * string. It is saved under "StatusText" for recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy. It is null
     * until the first bind completes, so most callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected. onStop
     * unbinds only while it is true, and a false return lets the next onStart try again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew each time the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Track info dialog state. populateTrackInfo and the file-info callback fill these strings,
     * and onPrepareDialog shows them. onSaveInstanceState and onCreate carry them across
     * recreation so the dialog can be rebuilt with the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; onPrepareDialog reads it to
     * choose a task. It is saved as a parcelable, and a non-null restored value can make onCreate
     * load the playlist with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, held so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream that gave no metadata. While a request is for that same uri,
     * isNewBadHtml returns false, and onPrepareDialog opens the dialog with empty metadata at once
     * instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays make the playlist expandable by the playlist manager. It decides
     * between loading from the manager and building the list in place, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, whose action view showRefreshItem and hideRefreshItem
     * expand and collapse. It is null until the menu is created, and also when needRefresh removed
     * the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshItem call made before the menu existed; onCreateOptionsMenu replays it
     * once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set whenever the playlist is
     * expandable, and restored from the bundle.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be visible. onPrepareDialog fills dialog 2 only when
     * this is set, and both the OK and cancel paths clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistCacheMonitor trackInfoTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppInfo.getAppName when building the fallback share text; it stays -1 in this
     * code.
     */
    int accentColor = -1;
    /**
     * Pending sound request: type 1, 2 or 3 (ringtone, notification, alarm) and the playlist
     * index. Both are held across the permission dialogs and the settings screen, and -1 means
     * none. Each end of the flow resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so each new message replaces the text of the same
     * toast rather than building another.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. This starting value holds until applyToolbarColors
     * runs from onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false. onStop unbinds when either is true, because
     * a binding that has not connected yet still has to be released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These gate the ringtone, notification, alarm and share entries in the context menu and their
     * handlers. With these starting values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; otherwise the item is
     * removed.
     */
    private boolean shareMenuShown = true;
    /**
     * Phase of the blink: the next tick shows the time when this is true and hides it when false.
     */
    private boolean titleVisible = false;
    /**
     * Created along with the activity on the UI thread, so runnables posted from the info task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", or -1 when the extra is absent. It
     * is used once, by whichever of refreshAdapter and onServiceConnected first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. It reconciles the activity's playlist with the service's
     * and performs any pending auto-play, which can only happen once both are present.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service in serviceRef. A null result makes the null checks
            // below skip the playlist work.
            Audio450632.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio450632.this.serviceBound = true;
            // Draws the seek bar and buttons from the service right away, before the playlist
            // reconciliation below.
            Audio450632.this.refreshPlaybackUi();
            // When the service is already paused on this playlist at connect time, the elapsed
            // time blinks just as a Paused broadcast would make it.
            if (Audio450632.this.audioService != null && Audio450632.this.isPlayingThisPlaylist()
                    && Audio450632.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio450632.this.startTimeBlink();
            }
            // Reconciles the two playlists. A non-empty service list that is the same playlist
            // replaces the activity's own, so both share one object and its current track.
            // Otherwise the service gets the activity's list. Either way the start position is
            // reset and the service's auto-play is turned off.
            if (Audio450632.this.playlist != null && Audio450632.this.audioService != null) {
                Playlist servicePlaylist = Audio450632.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio450632.this.playlist.isSameAs(servicePlaylist)) {
                        Audio450632.this.playlist = servicePlaylist;
                        Audio450632.this.audioService.startPosition = 0;
                        Audio450632.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio450632.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio450632.this.audioService.setPlaylist(Audio450632.this.playlist);
                    Audio450632.this.audioService.startPosition = 0;
                    Audio450632.this.audioService.setAutoPlay(false);
                }
                // An explicit auto-play track from the launch intent wins over auto-play of the
                // first track. Both flags are cleared, so a reconnect never starts playback a
                // second time. This runs after the playlist swap, so the index refers to the list
                // the service now holds. Playback starts only when the service is stopped, or
                // paused on another playlist.
                boolean canPlay = Audio450632.this.audioService.isStopped() || Audio450632.this.audioService.isPaused()
                        && !Audio450632.this.playlist.isSameAs(Audio450632.this.audioService.getPlaylist());
                if (Audio450632.this.autoPlayTrack >= 0) {
                    if (canPlay) {
                        Audio450632.this.playTrackAt(Audio450632.this.autoPlayTrack);
                    }
                    Audio450632.this.autoPlayTrack = -1;
                    Audio450632.this.autoPlayPending = false;
                } else if (Audio450632.this.autoPlayPending) {
                    if (canPlay) {
                        Audio450632.this.playTrackAt(0);
                    }
                    Audio450632.this.autoPlayPending = false;
                }
            }
            // Runs on every connect, even without a playlist, so the shuffle and repeat icons
            // match the stored modes.
            Audio450632.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            Audio450632.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it prepares the cache files and starts a
     * CacheSyncTask over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio450632.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio450632.this.cacheBound = true;
            // The cache file is opened before the activity's own file is given to mergeAndDelete.
            // The sync task starts only after both calls return.
            Audio450632.this.audioCacheService.openFile("audio_cache.dat");
            Audio450632.this.audioCacheService.mergeAndDelete("Audio450632_cache.dat");
            // The activity is assigned before execute because doInBackground reads the playlist,
            // both services and the recycler view through it.
            Audio450632.this.cacheTask = new CacheSyncTask();
            Audio450632.this.cacheTask.activity = Audio450632.this;
            Audio450632.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio450632.this.cacheBound = false;
            Audio450632.this.trackInfoTask = null;
        }
    };
    /**
     * Toggles the elapsed-time text on each tick. Visibility 4 (INVISIBLE) keeps its space in the
     * layout, so the controls do not shift while it blinks. resetTimeBlink stops the timer and
     * sets the text back to 0 (VISIBLE).
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio450632.this.currentTimeView != null) {
                Audio450632.this.currentTimeView.setVisibility(Audio450632.this.titleVisible ? 0 : 4);
                Audio450632.this.titleVisible = !Audio450632.this.titleVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so pausing or stopping ends the loop without an explicit cancel. refreshPlaybackUi
     * starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio450632.this.audioService != null) {
                if (Audio450632.this.seekBar != null) {
                    int position = Audio450632.this.audioService.getPosition();
                    // A position of -1 means there is no position, and the label then reads 0:00.
                    if (position != -1) {
                        Audio450632.this.seekBar.setProgress(position);
                        Audio450632.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio450632.this.seekBar.setProgress(position);
                        Audio450632.this.setCurrentTimeText("0:00");
                    }
                    if (Audio450632.this.audioService.isPlaying()) {
                        Audio450632.this.seekBar.postDelayed(Audio450632.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Examples: title "Song" with artist "A" and year "2001" gives "Song
     * (A, 2001)". Title "Song" with album "B" only gives "Song (B)". A title with no details stays
     * "Song". A shareable uri is appended after a space. With no title, the uri alone is used. A
     * non-empty result is wrapped in the listening_to string; neither title nor uri gives "".
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is never empty on this path, so a shareable item always gets a space
                // before its uri, for example "Song (A)" followed by a space and the uri.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The listening_to format string wraps the text. An empty result stays empty so callers
        // can substitute their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a sound: it makes sure storage write permission is held, then sets
     * the sound at once or through onRequestPermissionsResult. requestType doubles as the
     * permission request code so the result handler knows which sound to set. The pair is stored
     * first because the rationale dialog and the permission prompt return asynchronously.
     */
    private void requestSoundPermissionAndSet(int requestType, int index) {
        this.pendingRequestType = requestType;
        this.pendingRequestIndex = index;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held; any
        // other value starts the request path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -2 is the negative button and -1 the positive one; showChoiceDialog
                        // registers this one listener for both buttons.
                        switch (which) {
                            case -2: {
                                Audio450632.this.pendingRequestType = -1;
                                Audio450632.this.pendingRequestIndex = -1;
                                return;
                            }
                            case -1:
                                // The request code is the stored type, read when the button is
                                // clicked.
                                ActivityCompat.requestPermissions(Audio450632.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio450632.this.pendingRequestType);
                                return;
                            default: {
                                Audio450632.this.pendingRequestType = -1;
                                Audio450632.this.pendingRequestIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio450632.this.pendingRequestType = -1;
                        Audio450632.this.pendingRequestIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Maps request types to sound types: 1 ringtone to 1, 2 notification to 2, 3 alarm to 4,
        // the codes getSoundTypeName accepts.
        switch (requestType) {
            case 1: {
                this.setRingtoneOrSound(index, 1);
                break;
            }
            case 2: {
                this.setRingtoneOrSound(index, 2);
                break;
            }
            case 3: {
                this.setRingtoneOrSound(index, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Permission was already granted, so the request is complete and the pending pair is
        // cleared.
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. onCreate passes 86400000
     * ms (one day) normally and 0 when a track info dialog is being restored; onRestart passes one
     * day. PlaylistManagerReceiver handles the resulting PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.action.LOAD", null, this, Audio450632_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450632_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void populateTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by identity and means no metadata, which leaves the
        // stream statistics block empty.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A song title is appended after a blank line. For example, item "Radio" with song
            // "Tune" gives "Radio", an empty line, then "Tune".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Builds five lines: online or offline (by whether status is non-zero), current and
            // unique listeners, peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here. The file-info callback in
        // onPrepareDialog sets them after calling this method, so that order must stay.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Finishes a live-stream info request. The task and pending item are cleared at once, and the
     * dialog work is posted to the handler so it runs on the UI thread. Removing dialog 3 makes
     * the next info request create and prepare a fresh progress dialog.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio450632.this.removeDialog(3);
                    Audio450632.this.populateTrackInfo(audioItem, trackMetadata);
                    // A new dialog starts scrolled to the top; only a restored dialog uses a saved
                    // offset.
                    Audio450632.this.trackInfoScrollY = 0;
                    Audio450632.this.showingTrackInfo = true;
                    Audio450632.this.showDialog(2);
                    // Remembers a stream that gave no metadata, so the next request for it skips
                    // the fetch.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio450632.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Sequential resets the drawable and uses the inactive tint. Shuffle keeps the drawable and
     * uses the active tint. Any other value falls back to the sequential look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;
            case SHUFFLE:
                color = this.activeColor;
                break;
            default:
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the icon,
     * stores the mode under PLAYLIST_MODE and can show a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders the list; SEQUENTIAL just records the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no activity list to compare
            // with, or when hasSameOrder reports that the two orders differ.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit persists the change before returning, so getEffectiveShuffleMode reads
                // the new mode afterwards.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = this.activeColor;
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, updates the icon,
     * stores it under REPEAT_MODE and can show a toast. Options menu calls pass no message, so
     * they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showChoiceDialog(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist; 8 is GONE and 0 is VISIBLE. Both buttons are looked up once and
     * then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * CacheSyncTask passes a track uri as fileName. The service maps it to a path, and the file's
     * existence on disk decides the result. A null or empty name, or an unbound cache service,
     * gives false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the last stream without metadata. A null uri gives
     * false, which sends onPrepareDialog straight to an empty info dialog.
     */
    private boolean isNewBadHtml(String string) {
        return string != null && !string.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when the app cannot yet write system settings. It stores the
     * request, explains it in a dialog, and on OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult resumes the stored request.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        this.pendingRequestType = requestType;
        this.pendingRequestIndex = index;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2: {
                        Audio450632.this.pendingRequestType = -1;
                        Audio450632.this.pendingRequestIndex = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                        Audio450632.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio450632.this.pendingRequestType = -1;
                        Audio450632.this.pendingRequestIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio450632.this.pendingRequestType = -1;
                Audio450632.this.pendingRequestIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loaded) {
        // Does nothing without a service or a loaded list.
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkIntegrity();
                // When the service's list no longer matches the activity's previous list, the
                // current track has to be carried over by searching for it.
                if (!current.matches(this.playlist)) {
                    // The service is playing a different playlist, so the method returns before
                    // setPlaylist and the service keeps its list.
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // If the current index does not point at the item the service is actually on,
                    // the item is searched for in the loaded list, first as an item and then by
                    // uri. The index is -1 when nothing is found or the service has no current
                    // item.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1, so a track that was not found leaves the loaded
                    // list's own current index in place.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state into the loaded list before handing the
                // list over.
                loaded.playerState = this.audioService.getState();
            }
            // This line is also reached when the service has no list, so a fresh service gets the
            // loaded one.
            this.audioService.setPlaylist(loaded);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }

    /**
     * Derives active and inactive tints and applies them to the music controls. A color of -1
     * means use the toolbar theme's text color. Without a toolbar theme, a -1 color keeps the
     * previous active tint, and the inactive tint equals the active one. Shuffle and repeat start
     * inactive; updateModeIcons later tints the mode that is on.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Validates a sound request and sends it to SetRingtoneService. Checks run in order: storage
     * mounted, playlist present, index valid, not a live stream, and a phone radio for ringtones.
     * Each failure shows a long toast (length 1) and returns. The playlist key goes along as the
     * audio folder.
     */
    private void setRingtoneOrSound(int index, int soundType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), 1).show();
                        return;
                    }
                    if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", this.playlist.key);
                    intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), 1).show();
    }

    private void setTotalTimeText(String string) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(string);
        }
    }

    /**
     * Makes index the current track, hands the activity's playlist to the service and starts that
     * track through a play intent. Nothing is sent when the adapter has no item at index or no
     * service is bound.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            // The index is set before the adapter check, so the selection moves even when nothing
            // plays.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;
            // startService does not bind. Without a binding the controls are refreshed once
            // onServiceConnected runs; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String string) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(string);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names sound type 1 as ringtone, 2 as notification sound and 4 as alarm sound. Any other
     * value throws IllegalArgumentException; for example, 3 gives "Invalid type: 3".
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even while
     * the controls are not inflated.
     */
    private void setTrackTitle(String string) {
        this.statusText = string;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(string);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. An empty playlist with this screen's key, modes and owner class is handed over
     * through setCurrentPlaylist before the EXPAND intent is sent. Progress shows on the refresh
     * item until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio450632_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio450632/playlist_28";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getEffectiveShuffleMode();
        playlistExpander.repeatMode = this.getEffectiveRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio450632_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450632_track_files);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450632_track_titles);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450632_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450632_track_types);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450632_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Creates the list adapter on first use and afterwards only swaps its playlist, then restores
     * the saved scroll position. If a service is bound, it also runs any pending auto-play under
     * the same rules as onServiceConnected; without a service the request waits for the
     * connection.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio450632));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // An explicit track from the intent takes priority. It is cleared even when the
            // service is busy, so it is tried only once.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // No auto-play request is pending, so there is nothing more to do.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named private file (mode 0) holding REPEAT_MODE and PLAYLIST_MODE. The list position goes to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", 0);
    }

    /**
     * Uses the stored mode first, then the playlist's, then the service's, then OFF.
     * getStoredRepeatMode already defaults to OFF when nothing is stored, so the later fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getStoredRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as the repeat mode, ending in SEQUENTIAL. The stored value defaults to
     * SEQUENTIAL, so the fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getStoredShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            return Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            return Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1. It also saves the playlist's player state and current track.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Looks the seek bar up again after onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Decides whether service events and controls concern this screen; false without a service or
     * a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs Settings.System.canWrite; earlier versions
     * grant it at install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, a device without a phone radio. A missing TelephonyManager
     * is treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * External storage counts only in the "mounted" state; read-only or removed media fail.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view now if the menu item exists; otherwise it flags the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh action and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Synchronises the seek bar, times, title and buttons with the service. When the service holds
     * this playlist, it enables the bar, shows position and duration once the service is prepared,
     * starts polling while playing and installs the seek listener. Otherwise it shows the no-track
     * state and redraws the list.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call because onStop clears the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                // The bar's range is the track duration, so progress values and seek targets use
                // the service's position units.
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when none is shown yet or it reads no_track, so a
                // more specific text set by broadcasts is kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String timeText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                this.setCurrentTimeText(timeText);
                int duration = this.audioService.getDuration();
                // A duration of -1 shows 0:00.
                this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Seeks only for user drags, and only while the service is on this playlist; the label
            // follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio450632.this.audioService != null) {
                        if (Audio450632.this.isPlayingThisPlaylist()) {
                            Audio450632.this.audioService.seekTo(progress);
                        }
                        Audio450632.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.resetTimeBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
     * intent, which carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.action.SAVE", null, this, Audio450632_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450632_playlist.json");
        Audio450632_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getEffectiveShuffleMode());
        this.updateRepeatIcon(this.getEffectiveRepeatMode());
    }

    /**
     * Needs the time view. It stops the blink and leaves the time visible.
     */
    private void resetTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Negative indices are ignored. Any other tap plays that row and logs a Play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        Audio450632.getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450632");
    }

    /**
     * Menu item ids carry the playlist index and group ids the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share); onContextItemSelected decodes both. The ringtone entry also
     * needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio450632_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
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

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a request is stored, the storage permission step runs
     * next. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
                    this.requestSoundPermissionAndSet(this.pendingRequestType, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts at its current track,
            // or at track 0 without a playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio450632.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio450632");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, prev and next go to the service. Otherwise
            // only the activity's selection moves and the list is redrawn, without playing.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle.
            if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Dispatches context menu actions: the group id picks the action and the item id is the
     * playlist index. Handled groups return true even when a guard stops them. Unknown groups and
     * the id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the info
            // fetch.
            case 6: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) break;
                this.pendingItem = audioItem;
                this.showDialog(3);
                break;
            }
            // Sound entries check the write-settings permission first, then the storage permission
            // in requestSoundPermissionAndSet.
            case 1: {
                if (!this.ringtoneAllowed) break;
                if (this.canWriteSettings()) {
                    this.requestSoundPermissionAndSet(1, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(1, itemId);
                break;
            }
            case 2: {
                if (!this.notificationSoundAllowed) break;
                if (this.canWriteSettings()) {
                    this.requestSoundPermissionAndSet(2, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(2, itemId);
                break;
            }
            case 3: {
                if (!this.alarmSoundAllowed) break;
                if (this.canWriteSettings()) {
                    this.requestSoundPermissionAndSet(3, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(3, itemId);
                break;
            }
            case 4: {
                if (!this.shareAllowed) break;
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = this.describeNowPlaying(audioItem);
                        // When the item yields no text, the share text names the app instead.
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                break;
            }
            // Download and play: a PendingIntent to AudioService plays the track once it is
            // cached. Each PendingIntent gets its own request code from IdGenerator, because
            // PendingIntents that differ only in extras would otherwise resolve to the same one. A
            // PendingIntent for loading the playlist file goes along as an extra.
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent intent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", itemId);
                intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX", Audio450632_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", title);
                }
                Intent loadIntent = Audio450632_PlaylistManager.createLoadIntent(this, "Audio450632_playlist.json");
                intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (pendingIntent != null) {
                    // A bound cache service takes the request directly. Otherwise a DOWNLOAD
                    // intent with AUTOPLAY true carries the same PendingIntent.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(downloadIntent);
                    }
                    Audio450632.getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450632");
                    break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                break;
            }
            // Download only: the same two routes, with AUTOPLAY false.
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.downloadFile(audioItem.uri);
                break;
            }
            // Cancelling needs a bound cache service; without one the action does nothing.
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) break;
                this.audioCacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Both groups play the track just as a tap does.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                Audio450632.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio450632");
                break;
            }
            // Pause and stop act only on the current track of the playlist the service holds.
            case 16: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                break;
            }
            // Resets playback progress to 0. It seeks the current track when the service plays it
            // from this playlist and records 0 in the cache service. The list is redrawn only when
            // something changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) break;
                boolean changed = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (!changed) break;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) break;
                adapter.notifyDataSetChanged();
                break;
            }
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) break;
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.deleteCachedFile(audioItem.uri);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, reads the auto-play extra, and
     * either starts loading the playlist or waits for a load already running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio450632_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Later methods call recyclerView.getAdapter directly, so the layout must provide this
        // view.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // A restored pending info item counts as restoring the info dialog, just like a restored
        // showingTrackInfo.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launch intent has no auto-play track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is requested from it, with
        // max age 0 while info state is being restored. A plain playlist is built from the
        // resource arrays right here and shown at once.
        if (!Audio450632_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio450632_track_types, R.array.Audio450632_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio450632/playlist_28";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio450632_track_files, R.array.Audio450632_track_titles, R.array.Audio450632_track_descriptions, R.array.Audio450632_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getEffectiveShuffleMode();
                playlistExpander.repeatMode = this.getEffectiveRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshAdapter();
            }
        } else {
            // A load is already in progress. Restored flags are kept, a fresh start recomputes
            // expandability, and an ongoing expansion shows refresh progress.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio450632_track_types, R.array.Audio450632_track_files);
            }
            if (Audio450632_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info view, inflated here and kept in trackInfoView for
     * onPrepareDialog; OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog. Cancelling it stops the running fetch and removes the dialog, so it is built again
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio450632.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio450632.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio450632.this.metadataTask != null) {
                            Audio450632.this.metadataTask.cancel(true);
                            Audio450632.this.metadataTask = null;
                            Audio450632.this.pendingItem = null;
                            Audio450632.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS) when shareMenuShown is set.
     * Refresh stays only while needRefresh is set, and a deferred progress request is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch, drops the service reference and stops the blink timer before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles options menu actions; handled items return true without reaching the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = 1;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so restoreListPosition can return to it when
                // the expanded list arrives through refreshAdapter.
                this.saveListPosition();
                this.expandPlaylist();
                Audio450632.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio450632");
                handled = 1;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            // Prefers the service's now-playing text, with a shareable uri appended, when the
            // service is prepared. Otherwise it describes the activity's current track. Empty text
            // falls back to naming the app.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        return handled != 0 || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, fills each section from the trackInfo strings; an empty section's heading,
     * divider and text are set GONE (8).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows track_has_no_title.
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog is laid out.
                        // trackInfoScrollY is 0 for a new dialog and the saved offset after
                        // recreation.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio450632.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            return;
        }
        if (id != 3) {
            return;
        }
        // Dialog 3 is the progress dialog for track info. Preparing it picks a metadata task by
        // item type: live streams use MetadataFetchTask, items from the app's assets use
        // AssetInfoTask, and everything else uses StreamInfoTask. Every path ends in
        // showTrackInfoDialog, or in a posted removal of dialog 3.
        final AudioItem audioItem = this.pendingItem;
        if (audioItem == null) {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio450632.this.removeDialog(3);
                        Audio450632.this.showToast(Audio450632.this.getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
            return;
        }
        // Live streams fetch stream metadata, unless this uri already gave none.
        if (audioItem.type.isLiveStream()) {
            if (this.isNewBadHtml(audioItem.uri)) {
                this.pendingItem = audioItem;
                MetadataFetchTask streamInfoTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                    @Override
                    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
                        Audio450632.this.showTrackInfoDialog(audioItem, trackMetadata);
                    }
                });
                this.metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // This stream is known to have no metadata, so the info dialog opens directly.
            this.showTrackInfoDialog(audioItem, TrackMetadata.empty());
            return;
        }
        this.pendingItem = audioItem;
        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
            @Override
            public final void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                // The file's artist, album and year go into the dialog; title and description
                // come from the item.
                Audio450632.this.metadataTask = null;
                Audio450632.this.pendingItem = null;
                Audio450632.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio450632.this.removeDialog(3);
                        Audio450632.this.populateTrackInfo(audioItem, TrackMetadata.empty());
                        Audio450632.this.trackInfoArtist = artist;
                        Audio450632.this.trackInfoAlbum = album;
                        Audio450632.this.trackInfoYear = year;
                        Audio450632.this.trackInfoScrollY = 0;
                        Audio450632.this.showingTrackInfo = true;
                        Audio450632.this.showDialog(2);
                    }
                });
            }
        };
        // Asset items are opened from the app's assets with the playlist key as folder; for
        // example, key "k" and uri "a.mp3" give "k/a.mp3". Without a key, the uri alone is the
        // path.
        if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            this.metadataTask = assetInfoTask;
            try {
                String uri = audioItem.uri;
                String folder = this.playlist != null ? this.playlist.key : null;
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                return;
            } catch (IOException iOException) {
                iOException.printStackTrace();
                this.metadataTask = null;
                this.pendingItem = null;
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio450632.this.removeDialog(3);
                            Audio450632.this.showToast(Audio450632.this.getString(R.string.error_could_not_get_selected_item));
                        }
                    });
                }
                return;
            }
        }
        // Any other item goes to a StreamInfoTask on its uri, which reports through the same
        // callback.
        StreamInfoTask metadataFetchTask = new StreamInfoTask(callback);
        this.metadataTask = metadataFetchTask;
        metadataFetchTask.execute(new String[]{audioItem.uri});
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the effective shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the request type from requestSoundPermissionAndSet. A granted result (0) sets
     * the matching sound at the stored index. The pending request is cleared in every case,
     * including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneOrSound(this.pendingRequestIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneOrSound(this.pendingRequestIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneOrSound(this.pendingRequestIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Runs only for expandable playlists. An EXPANDED status triggers expansion again, and a SAVED
     * status reloads the file with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdLoader.reset();
        PlaylistStatus playlistStatus = Audio450632_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The info dialog's scroll offset is read from the live
     * view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with a START action, binds the cache service and registers the
     * three receivers, each only once until onStop undoes it, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from PodcastPreferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        if (!this.cacheBound) {
            // bindService's return value becomes cacheBound, so a failed bind is retried on the
            // next start.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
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
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before a new binding connects, so it shows the service as currently known;
        // onServiceConnected refreshes the controls again.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already under way, cancels the cache sync,
     * unbinds both services and unregisters the receivers. It also drops the cached title and seek
     * bar views, which setTrackTitle and refreshPlaybackUi look up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio450632_PlaylistManager.isSaving(this)) {
            this.savePlaylistState();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * A background color of -1 means no swatch color and leaves the controls' background alone.
     * The foreground color is applied either way, with -1 picking the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. Loaded and expanded playlists replace the activity's
     * own, a failed load triggers expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // handOver is decided before the playlist is replaced. It is false without a service,
            // or when the service holds a playlist other than the activity's previous one, and
            // true when the service has none.
            boolean handOver = true;
            if ("com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio450632.this.audioService == null
                        || Audio450632.this.audioService.getPlaylist() != null && !Audio450632.this.audioService.getPlaylist().isSameAs(Audio450632.this.playlist)) {
                    handOver = false;
                }
                // The stored modes are applied to the new list so it follows the user's shuffle
                // and repeat settings.
                Playlist.RepeatMode repeatMode = Audio450632.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio450632.this.getEffectiveShuffleMode();
                Playlist loaded = Audio450632_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio450632.this.playlist = loaded;
                    Audio450632.this.playlist.repeatMode = repeatMode;
                    Audio450632.this.playlist.shuffleMode = shuffleMode;
                    Audio450632.this.syncServicePlaylist(Audio450632.this.playlist);
                    Audio450632.this.refreshAdapter();
                    Audio450632.this.updateModeIcons();
                    // A loaded list is saved back at once; the expanded branch does not save here.
                    Audio450632.this.savePlaylistState();
                    // Even when syncServicePlaylist returned early, the service receives the new
                    // list if it was on the activity's previous one.
                    if (handOver) {
                        Audio450632.this.audioService.setPlaylist(Audio450632.this.playlist);
                        Audio450632.this.audioService.startPosition = 0;
                    }
                    Audio450632.this.refreshPlaybackUi();
                    // Restarts the blink when the service is paused on this list.
                    if (Audio450632.this.audioService != null && Audio450632.this.isPlayingThisPlaylist()
                            && Audio450632.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio450632.this.startTimeBlink();
                    }
                }
                return;
            }
            // A failed load falls back to building the list again through expansion.
            if ("com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio450632.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio450632.this.audioService == null
                        || Audio450632.this.audioService.getPlaylist() != null && !Audio450632.this.audioService.getPlaylist().isSameAs(Audio450632.this.playlist)) {
                    handOver = false;
                }
                Playlist.RepeatMode repeatMode = Audio450632.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio450632.this.getEffectiveShuffleMode();
                Playlist expanded = Audio450632_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio450632.this.playlist = expanded;
                    Audio450632.this.playlist.repeatMode = repeatMode;
                    Audio450632.this.playlist.shuffleMode = shuffleMode;
                    Audio450632.this.syncServicePlaylist(Audio450632.this.playlist);
                    Audio450632.this.refreshAdapter();
                    Audio450632.this.updateModeIcons();
                    if (handOver) {
                        Audio450632.this.audioService.setPlaylist(Audio450632.this.playlist);
                        Audio450632.this.audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when no expanded playlist is available.
                Audio450632.this.hideRefreshItem();
                return;
            }
            // PLAYLIST_SAVED needs no action. Only an ERROR with status ERROR_EXPANDING does
            // something, which is to hide the progress.
            if (!"com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app877001.Audio450632.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status string that is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio450632.this.hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts. Every broadcast is ignored while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio450632.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws NullPointerException on a missing state and
                // IllegalArgumentException on an unknown one.
                String state = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and resets the time to 0:00.
                    case Preparing: {
                        if (Audio450632.this.audioService != null) {
                            Audio450632.this.setTrackTitle(Audio450632.this.audioService.getNowPlayingText());
                        }
                        Audio450632.this.updatePlayPauseButtons(true);
                        Audio450632.this.resetTimeBlink();
                        if (Audio450632.this.seekBar != null) {
                            Audio450632.this.seekBar.setProgress(0);
                        }
                        Audio450632.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the controls and clears a track title, unless the title
                    // already reads no_track.
                    case Stopped: {
                        Audio450632.this.resetSeekBar();
                        Audio450632.this.updatePlayPauseButtons(false);
                        Audio450632.this.resetTimeBlink();
                        if (Audio450632.this.statusText != null && !Audio450632.this.statusText.equals(Audio450632.this.getString(R.string.no_track))) {
                            Audio450632.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio450632.this.refreshPlaybackUi();
                        Audio450632.this.updatePlayPauseButtons(true);
                        Audio450632.this.resetTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio450632.this.updatePlayPauseButtons(false);
                        Audio450632.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so the row indicators follow.
                RecyclerView.Adapter adapter = Audio450632.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio450632.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    Audio450632.this.seekBar.setProgress(position);
                    Audio450632.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // While stopped, a track title that is not no_track becomes empty. An empty or
                    // missing text becomes no_track.
                    if (Audio450632.this.audioService != null && Audio450632.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio450632.this.statusText != null
                            && !Audio450632.this.statusText.equals(Audio450632.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio450632.this.getString(R.string.no_track);
                }
                Audio450632.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no action; an ERROR shows its message as the title.
            if (!"com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio450632.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist track with the files on disk and
     * with the player. doInBackground runs on a worker thread, reads the activity's fields through
     * activity and stops early when cancelled. It returns whether anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Set before execute; it is the task's only reference to the screen.
         */
        Audio450632 activity;

        // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            AudioService currentService = this.activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean storageReady = Audio450632.isStorageMounted();
                boolean connected = NetworkState.isOnline();
                // With a service, items are also matched against its current track to set PLAYING,
                // STREAMING, PAUSED or STOPPED.
                if (currentService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSameAs(currentService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared in
                    // place of its current item.
                    AudioItem currentItem = playingThisPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag with no file on disk, or with storage
                                    // unmounted, is cleared.
                                    if (!(storageReady && this.activity.isCachedFileAvailable(uri))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.isCachedFileAvailable(uri)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart while online, if the item is
                                // downloadable and not a live stream.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // Rows still marked playing or streaming that are not the
                                    // service's current track become STOPPED.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets its live state. A track that is
                            // neither playing nor paused keeps its state and does not set changed.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!currentService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && this.activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.isCachedFileAvailable(uri)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, or a run with no changes, leaves the list alone.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
