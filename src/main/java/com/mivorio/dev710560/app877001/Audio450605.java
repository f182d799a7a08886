/*
 * Shows a playlist of audio tracks defined by resource arrays in a RecyclerView and drives
 * playback through a bound AudioService, while a bound AudioCacheService keeps each track's
 * download and playback status. The playlist is either built directly from four resource arrays or
 * loaded, expanded and saved by Audio450605_PlaylistManager. That manager receives lists through
 * its static setLoadedPlaylist/getLoadedPlaylist slot and answers with local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers the broadcast
 * receivers, and onStop undoes all of it, so broadcast-driven UI updates arrive only while the
 * activity is started. The playlist field is shared with the service: user actions push it there,
 * and when the service already plays the same tracks its instance is adopted instead. Track info
 * moves from progress dialog 3 through an async task into dialog 2.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times to the adapter constructor.
 */
public class Audio450605 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean controlsEnabled = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached with the "material" argument.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Created in onCreate and attached to recyclerView; saveListPosition and restoreListPosition
     * use it to store and restore the first fully visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows, or null until a build or a manager broadcast supplies one. It is
     * replaced as a whole on PLAYLIST_LOADED or PLAYLIST_EXPANDED, or by the service's own
     * instance when the service already holds the same tracks.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It keeps its old
     * value after onServiceDisconnected, which only clears serviceBound, so code that needs a live
     * connection should also consult serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The context-menu download actions fall back to sending
     * intents to AudioCacheService when it is still null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a reconnect after
     * onStart runs a fresh reconciliation pass.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheMonitor loadTask;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. It is saved in
     * onSaveInstanceState, reapplied after the description is shown, and reset to 0 whenever a new
     * dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with R.string.no_track to decide whether the shown title may be replaced or
     * blanked.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must go through the
     * playlist manager. It decides whether onCreate loads through the manager, whether onStop
     * saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and the service is free to play, track 0 is started once, either on service
     * connection or in refreshPlaylistView. It is cleared after the check whether or not playback
     * began.
     */
    private boolean playlistNeedsRefresh;
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It survives
     * recreation through the saved-state bundle.
     */
    private boolean needRefreshAction;
    /**
     * Records a showRefreshButton request made before the options menu exists; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Passed to AppInfo.getAppName to build fallback share text when no track description is
     * available.
     */
    int fallbackTextId = -1;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, onPrepareDialog refuses to fill dialog 2 without it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is parcelled into the saved state, so after recreation
     * onCreate treats the screen as restoring track info.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, if any. Cancelling the progress dialog or destroying the activity
     * cancels it, and the paths that show the result clear it.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * URL of the last live stream for which showTrackInfo received null metadata. isNewUrl
     * compares against it, so the same stream is not queried again and its dialog opens at once
     * with empty metadata. It is volatile, and it is also restored from saved state.
     */
    volatile String lastCheckedUrl;
    /**
     * Pending ringtone request: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It is kept
     * across the permission dialogs and the write-settings screen so the right action resumes
     * afterwards.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the playlist index of the chosen item (the context menu's item
     * id); it is passed as the index argument of setAsRingtone. It is -1 when no request is
     * pending.
     */
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background colour from the toolbar swatch; onToolbarSwatchReady paints the music controls
     * with it.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrackAt uses
     * it to choose between refreshing the UI and binding.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. It stops onStart from
     * binding twice and makes onStop unbind a connection that is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Holds the return value of bindService and is also set on connection, so onStop unbinds only
     * when a bind actually took place.
     */
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A single Toast is created lazily and reused; showToast only changes its text, so quick
     * successive mode changes update one toast.
     */
    private Toast toast = null;
    /**
     * These views are looked up lazily and cached. titleView and seekBar are dropped in onStop,
     * and titleView is also nulled in playTrackAt so updatePlayerUi takes the new track's title.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colours are overwritten by applyToolbarColors from the toolbar theme or the swatch; the
     * mode icons then tint active or inactive from them.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * These flags decide which ringtone, notification, alarm and share entries onCreateContextMenu
     * adds, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;

    /**
     * Text for the sections of the track-info dialog, filled by fillTrackInfo and the file
     * listener, read by onPrepareDialog(2), and carried through onSaveInstanceState so a rotated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * reach the dialog's fields and scroll view.
     */
    private View trackInfoView;

    /**
     * Phase of the paused-time blink; each timer tick shows or hides the current time and then
     * flips this flag.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created with the no-argument constructor, so it posts to the thread that constructed the
     * activity. showTrackInfo and the asset fallback use it to move dialog changes out of task
     * callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra (default -1). Whichever of service
     * connection or refreshPlaylistView first has both a playlist and a service consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this screen with the service as soon as it binds: refreshes controls, restarts
     * the paused blink, shares or adopts a playlist, then applies any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; the
            // result can be null, which is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it judges "this playlist" by the
            // list the activity held at bind time.
            updatePlayerUi();

            // While paused, blink the current time
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blinking starts only when the service is paused on this same list;
                // resetProgressDisplay stops it later.
                if (progressHideTask != null) {
                    progressHideTask.start();
                }
            }

            // Two cases. If the service holds no list or an empty one, this activity's list is
            // pushed without starting playback. If it holds the same tracks, the service's
            // instance replaces the local one so both share the current index and state.
            if (playlist != null && audioService != null) {
                Playlist playlistOnService = audioService.getPlaylist();
                if (playlistOnService == null || playlistOnService.size() == 0) {
                    // Push current list to service, since service is stopped or playing something unknown.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // If service is playing this set of tracks, sync from the service.
                    if (playlist.isSameAs(playlistOnService)) {
                        // After this assignment, edits made through either the activity or the
                        // service act on one object, and the adapter is rebound to it below.
                        playlist = playlistOnService;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // canPlay allows auto-start only when the service is stopped, or paused on a
                // different list. For example, if the service is paused on this same list, canPlay
                // is false and the user's paused position wins over a pending auto-play track.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                // A pending auto-play index takes priority over playlistNeedsRefresh. Both are
                // cleared here, so refreshPlaylistView will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistNeedsRefresh = false;
                }
                else if (playlistNeedsRefresh) {
                    if (canPlay) {
                        playTrackAt(0);
                    }
                    playlistNeedsRefresh = false;
                }
            }
            // Run last because getShuffleModeOrDefault and getRepeatModeOrDefault may fall back to
            // the playlist or service that were just settled.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays, and
            // isPlayingThisPlaylist still consults it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it opens the cache data file, hands over the
     * activity-specific file, then starts the background reconciliation of cache entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // openFile is called before mergeAndDelete, which receives the activity-specific cache
            // file name, so the file named here is already open when the merge runs.
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio450605_cache.dat");

            // The task is created only after audioCacheService is set, because doInBackground
            // reads it through the activity reference assigned before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio450605.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * BlinkTimer runs this runnable repeatedly once started. It is started when playback pauses on
     * this list and stopped by resetProgressDisplay and onDestroy, which leave the time visible.
     */
    private BlinkTimer progressHideTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Visibility comes from the flag before it is toggled. Starting from false, the
                // first tick hides the time and the second shows it again.
                currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms while the service reports playing. The chain ends on the first
     * run where playback has stopped, the seek bar is gone, or the service reference is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int progress = audioService.getPosition();
                // getPosition returns -1 when no position is known; the label then falls back to
                // "0:00" instead of formatting -1.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling on the seek bar ties the next tick to that view. Once playing
                // stops, the next call to updatePlayerUi must restart the loop.
                if (audioService.isPlaying()){
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album "A", artist "B", year
     * "2020" gives "Song (A, B, 2020)". With only an artist it gives "Song (B)". A shareable item
     * gets " " plus its uri appended. An item with an empty title falls back to its uri alone. A
     * non-empty result is wrapped in R.string.listening_to; otherwise it is empty.
     */
    private String describeTrack(AudioItem item) {
        // s starts as the item's title and can be null when the title is null; the checks below
        // and the final return handle that case.
        String s = "";
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // Despite its name, this local holds item.year, the last part of the parenthesised
                // group.
                String duration = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDuration = duration != null && duration.length() > 0;

                if (hasAlbum || hasArtist || hasDuration) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasDuration) {
                            s += ", " + duration;
                        }
                    }
                    else if (hasArtist) {
                        s += artist;
                        if (hasDuration) {
                            s += ", " + duration;
                        }
                    }
                    else if (hasDuration) {
                        s += duration;
                    }
                    s += ")";
                }

                // Shareable items get their uri after a space. With a title present s is never
                // empty at this point, so the space is always added here.
                if (item.isShareable()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
            else {
                // An item without a title is described by its uri alone, with no parenthesised
                // details and no shareable check.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }

        // s is still null when the title is null and the uri is empty, so both null and empty
        // results give "" and callers substitute the app name.
        return s != null && s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Stores the pending request and item index, then takes one of three routes: a rationale
     * dialog whose OK asks the system, a direct system request, or, when permission is already
     * granted, setAsRingtone at once. The system request uses the pending code 1–3 as its request
     * code, which onRequestPermissionsResult maps back to a ringtone type.
     */
    private void requestStoragePermission(int pendingRequest, int pendingType) {
        pendingPermissionRequest = pendingRequest;
        pendingPermissionType = pendingType;
        // The permission checked is WRITE_EXTERNAL_STORAGE, because setAsRingtone hands the item
        // to SetRingtoneService only when external storage is mounted.
        if (ContextCompat.checkSelfPermission(Audio450605.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio450605.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // only if the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons; only BUTTON_POSITIVE
                                // requests the permission, and any other button clears the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field at click time, not the pendingRequest
                                        // argument; the field still holds the same value unless
                                        // something cleared it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio450605.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        // Clearing both fields keeps a later onActivityResult or
                                        // permission result from replaying a request the user
                                        // declined.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio450605.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequest);
            }
        }
        else {
            // We have permission to write, so proceed with setting the ringtone.
            switch (pendingPermissionRequest) {
                // Codes 1, 2 and 3 map to the three RingtoneManager types. pendingPermissionType
                // carries the playlist index, so it is passed as the item index.
                case 1:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Both fields are reset after the immediate action, so the stored request cannot fire
            // again.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist in its own service rather than on
     * the UI thread. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load via service so we don't do it in the activity's UI thread
        Intent loadIntent = new Intent("com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.action.LOAD", null, Audio450605.this, Audio450605_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450605_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // maxAgeMillis is chosen by the caller: onCreate passes 86400000 or 0, and onRestart
        // passes 24*60*60*1000, the same value.
        startService(loadIntent);
    }

    /**
     * Sets the fields that onPrepareDialog(2) reads. Artist, album and year are cleared here; only
     * a file's tags, set after it by fileListener, fill those sections of the info dialog.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String desc;
        // Metadata equal by reference to the value TrackMetadata.empty() returns is treated like
        // null, so a stream shown without a query gets just its item title and no listener
        // section.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // When the stream reports a song title, it is placed two line separators below the
            // item title; otherwise the item title is used alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // A non-zero status picks the online string. The other lines report current and unique
            // listeners, peak listeners, the maximum and the bitrate, each joined by the platform
            // line separator.
            desc = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            desc = "";
        }
        // The stream text goes to the shoutcast section, and the description is always the item's
        // own description.
        trackInfoShoutcast = desc;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from metadata task callbacks. It clears the pending task and item at once on the
     * calling thread, then posts the dialog swap (remove progress dialog 3, fill fields, show
     * dialog 2) through the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingLoadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A null result marks this uri as already tried, so the next request for the
                    // same live stream skips the query in onPrepareDialog.
                    if (metadata == null) {
                        lastCheckedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Tints the shuffle button by mode. SEQUENTIAL restores the plain drawable with the inactive
     * colour; SHUFFLE keeps the current drawable and applies the active colour. Any other value
     * gets the inactive look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int tintColor;
            switch (mode)
            {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveIconColor;
                    break;
                case SHUFFLE:
                    tintColor = activeIconColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list, then to the service's list, then updates the icon,
     * saves the mode and optionally shows a toast. The local list is shuffled whenever SHUFFLE is
     * chosen.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service list is shuffled only if there is no local list or hasSameOrder reports that
        // its order differs from the local list's.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // The mode is saved by enum name under PLAYLIST_MODE, and loadShuffleMode reads it back
        // with valueOf, so renaming a ShuffleMode constant makes old saved values throw
        // IllegalArgumentException when read.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a following getShuffleModeOrDefault, for example
                // from onPrepareOptionsMenu, already sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat indicator. ONE_TRACK switches to the repeat-one drawable, the other named
     * modes use the plain repeat drawable, and OFF gets the inactive tint while both repeat modes
     * get the active one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imgv = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgv != null) {
            int tintColor;
            switch (mode)
            {
                case OFF:
                    imgv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    imgv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeIconColor;
                    break;
                case ALL_TRACKS:
                    imgv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = activeIconColor;
                    break;
                default:
                    imgv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imgv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the local list, so a bound service follows the
     * change even when no list is loaded yet. The icon, the saved REPEAT_MODE value and the
     * optional toast follow.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press and touches outside, which fire no button.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog permissionDialog = dialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        permissionDialog.show();
    }

    /**
     * Exactly one of play and pause is visible. The isPlaying argument counts only when the
     * service is on this list: for example, a service playing another screen's list still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps the uri to a file path through the cache service and checks that the file exists. It
     * returns false when the cache service is not bound or the uri is empty.
     */
    private boolean isLocalFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A null url never counts as new, so a live item without a uri opens its dialog with empty
     * metadata instead of starting a query.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(this.lastCheckedUrl));
    }

    /**
     * Stores the pending request, then shows a dialog whose OK opens the system write-settings
     * screen for this package. The answer comes back through onActivityResult with request code
     * 50, which continues with requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int pendingRequest, int pendingType) {
        pendingPermissionRequest = pendingRequest;
        pendingPermissionType = pendingType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestSettingsPermissions = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestSettingsPermissions.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                                startActivityForResult(requestSettingsPermissions, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Decides which track the service should keep when a new list instance arrives. Callers assign
     * playlist = list first, so the matches check below compares the service's list with the new
     * one. If the tracks differ the method returns without changing anything. Otherwise the
     * service's current index carries over, the service's player state is copied, and the list is
     * pushed to the service with start position 0.
     */
    private void syncPlaylistFromService(Playlist list) {
        if (audioService != null && list != null) {
            Playlist playlistOnService = audioService.getPlaylist();
            if (playlistOnService != null) {
                Playlist.checkIntegrity();
                // When the service list matches the new one, no index is carried and the code goes
                // straight to copying the player state.
                if (!playlistOnService.matches(playlist)) {
                    // A list of different tracks leaves the service on whatever it is playing;
                    // returning here also skips the setPlaylist call below.
                    if (!playlistOnService.isSameAs(list)) {
                        return;
                    }
                    // Carry the service's current track over to the new list
                    int index = playlistOnService.getCurrentIndex();
                    // The service list's index is trusted only if the item at that index is the
                    // one the service is playing. Otherwise the playing item is looked up in the
                    // new list, first by equality and then by uri; for example, an item found only
                    // by uri at position 4 moves the new list to 4.
                    if (index == -1 || !AudioItem.areSame(playlistOnService.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index untouched.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                list.playerState = audioService.getState();
            }
            // Reached directly when the service holds no list, so a first load also hands the list
            // to the service.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Works out the active and inactive icon colours, then tints the controls. An argument of -1
     * means no explicit colour: the toolbar theme's text colour is used if a toolbar theme exists,
     * otherwise activeIconColor keeps its previous value.
     */
    private void applyToolbarColors(int c) {
        if (c == -1) {
            // If a toolbar is present, use its theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                c = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeIconColor = c;
            }
        }
        else {
            activeIconColor = c;
        }

        // The inactive colour starts equal to the active one and is replaced by the theme's
        // secondary colour when a toolbar theme exists.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
        }

        ImageView imgv = (ImageView) findViewById(R.id.play);
        if (imgv != null) {
            imgv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imgv = (ImageView) findViewById(R.id.pause);
        if (imgv != null) {
            imgv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
        imgv = (ImageView) findViewById(R.id.prev);
        if (imgv != null) {
            imgv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imgv = (ImageView) findViewById(R.id.next);
        if (imgv != null) {
            imgv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon switch them to the active colour when a mode is on.
        imgv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgv != null) {
            imgv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imgv = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgv != null) {
            imgv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks, in order: storage mounted, a playlist, a valid item, not a live stream, and a phone
     * radio for the ringtone type. It then hands the item, the playlist key as its folder, and the
     * ringtone type to SetRingtoneService. Each failed check shows its own long toast.
     */
    private void setAsRingtone(int index, int type) {
        AudioItem item = null;
        // Despite the local's name, this checks only that external storage is mounted; the write
        // permission itself was settled by requestStoragePermission.
        boolean writePermission = isStorageMounted();
        if (writePermission) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // getRingtoneTypeName, used for this message and the storage message, throws
                    // for types other than the three RingtoneManager constants, so callers must
                    // pass one of those.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone is set by the service, and its result comes back as
                        // RINGTONE_SET or ERROR broadcasts.
                        Intent startServiceIntent = new Intent(this, SetRingtoneService.class);
                        startServiceIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
                        startServiceIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
                        startServiceIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(startServiceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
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
     * Moves the local list to the index, resolves the item through the adapter, pushes the list to
     * the service and sends its play action with TRACK_INDEX. Nothing is sent when the adapter has
     * no item there or the service is not bound yet, but the local index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate and this method dereferences it, so it must not run
        // before onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                // The intent's class comes from the running service object, so the play action
                // goes to the same service class that is bound.
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Dropping the cached view makes updatePlayerUi look the title up again and take
                // the service's new now-playing text.
                titleView = null;
                // When the connection has not arrived yet, binding with the play intent means
                // onServiceConnected will refresh the UI once it does.
                if (serviceBound) {
                    updatePlayerUi();
                }
                else {
                    bindRequested = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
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

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Converts a RingtoneManager type to its display name for toasts.
     */
    private String getRingtoneTypeName(int type) {
        int titleId;
        switch (type) {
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
                // Any type other than the three RingtoneManager constants throws, so callers must
                // pass one of them.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons elsewhere see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays through the playlist manager
     * and shows the refresh indicator until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio450605_PlaylistManager.class);
        // The expander carries the key and the current repeat and shuffle modes, and it is stored
        // through the manager's static setLoadedPlaylist before the intent is sent so the manager
        // can build on it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio450605/playlist_9";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClassName = getClass().getName();
        Audio450605_PlaylistManager.setLoadedPlaylist(expander.build());
        // The four resource array ids must match those used by Playlist.isExpandable and the
        // non-expandable build in onCreate.
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450605_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450605_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450605_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450605_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450605_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file that
        // loadPlaylist reads.
        startService(expandIntent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
     * saved scroll position, then consumes a pending auto-play or refresh exactly as
     * onServiceConnected does. Without a recycler view it returns before any of this.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio450605));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved position is applied after the data is bound, so the scroll targets rows that
        // exist.
        restoreListPosition();
        // The same canPlay rule as on service connection: start only when the service is stopped,
        // or paused on a different list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (canPlay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistNeedsRefresh = false;
            }
            else if (playlistNeedsRefresh){
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (canPlay) {
                    playTrackAt(0);
                }
                playlistNeedsRefresh = false;
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named preference file, separate from getPreferences,
     * which holds this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the repeat mode in order: saved preference, local playlist, service, OFF.
     * loadRepeatMode returns null only when getPrefs gives null, so normally the saved value, OFF
     * by default, decides.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    /**
     * Loads the repeat mode from preferences.
     * @return Returns the last repeat mode, or null if the preferences are unavailable.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode lastMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()); // RepeatMode.OFF is the default value.
            lastMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return lastMode;
    }

    /**
     * Loads the shuffle mode from preferences.
     * @return Returns the last shuffle mode, or null if the preferences are unavailable.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode lastMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()); // ShuffleMode.SEQUENTIAL is the default value.
            lastMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return lastMode;
    }

    /**
     * Scrolls to the row index last saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        int savedIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). When a list
     * exists, it also stores the list's player state name and current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Zeroes the seek bar, looking it up first if needed, and resets the current time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when a service is present and its list has the same tracks as this one. It does not
     * check the playback state, so it also holds while the service is paused or stopped on this
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 no special permission is needed to change system settings, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Reports no phone only when a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
     * manager counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * @return true if the external storage is mounted
     */
    private static boolean isStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Expands the refresh item's action view. If the menu is not built yet, the request is stored
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists and drops any deferred request in both cases.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player controls from the service. When the service is not on this list the
     * controls are disabled and zeroed. Otherwise the bar is enabled, and once the track is
     * prepared it gets its range, position, total time and, while playing, the per-second updater.
     */
    private void updatePlayerUi() {
        // Looked up on every call instead of using the cached field, because onStop drops the
        // cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean usePlayerUi = audioService != null && isPlayingThisPlaylist();

            // This branch also stops the blink and redraws the list, so rows stop showing play
            // state for a list the service no longer holds.
            if (!usePlayerUi) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetProgressDisplay();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                // Before preparation the duration is not usable, so the bar is only set to 0 and
                // its range is left alone.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if the view was just dropped, nothing was shown
                    // yet, or it reads no_track, so error text or text from a broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    String totalTimeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(totalTimeText);
                    // Schedules the first update tick; progressUpdater then keeps itself going
                    // while playing.
                    if (audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. Seeking happens only for user drags
                // while the service is on this list, but the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The service's playing flag is filtered again by updatePlayPauseButtons against
                // this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current list to the manager through its static slot and asks it to save under the
     * same JSON filename that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.action.SAVE", null, Audio450605.this, Audio450605_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450605_playlist.json");
        // The list must be stored before startService, because the SAVE intent carries only the
        // filename.
        Audio450605_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleModeOrDefault());
        updateRepeatIcon(getRepeatModeOrDefault());
    }

    /**
     * Stops the pause blink and makes the time visible. It does nothing until currentTimeView has
     * been looked up, so callers that need it shown must first set the time text.
     */
    private void resetProgressDisplay() {
        if (progressHideTask != null && currentTimeView != null) {
            progressHideTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative index from the adapter is ignored; otherwise the tapped track starts and an
     * "Audio"/"Play" analytics event is logged for this screen.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450605");
    }

    /**
     * Builds the row menu. The group id encodes the action and the item id carries the playlist
     * index, which onContextItemSelected reads back as the target row. Nothing is added for an
     * invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row resolves to an item; a missing
                // item gets a generic header instead.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, which setAsRingtone checks again
            // before acting.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio450605_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is ignored and the permission is checked
     * directly with canWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // When settings are now writable, the chain continues to the storage permission
                // with the request that was stored; the -1 checks skip it if a dialog already
                // cleared the request.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                    }
                }
                else {
                    // Still not writable: the request is dropped so nothing replays it later.
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        // Every result, including code 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play, pause and stop become service intents. Previous and next
     * go to the service only when it holds this list, and otherwise just move the local selection.
     * Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            // Play pushes this list to the service first, so playing here replaces whatever the
            // service held.
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio450605.this, audioService.getClass());
                    // Starts at the list's current index, or 0 when there is no list.
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450605");
                }
            }
            else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio450605.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio450605.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewID == R.id.prev) {
                // When the service is on another list, previous and next only move the local index
                // and redraw, selecting a row without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio450605.this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio450605.this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on
                // the icon.
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL){
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewID == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step saved and announced
                // by a toast.
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles row menu actions. The group id selects the action and the item id is the playlist
     * index. Pause and stop intents are built inside the switch but started after it, and group
     * 11, 14 and 15 actions log a play event at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        boolean processed = false;
        boolean doPlay = false;
        Intent serviceIntent = null;

        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (itemId != -1) {
            processed = true;
            // Groups 1–3 check the write-settings permission first: if settings are writable they
            // go straight to the storage permission, otherwise through the system settings screen,
            // which resumes in onActivityResult.
            switch (item.getGroupId()) {
                case 1:
                    // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    // notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    // alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // share
                    Intent shareIntent = null;
                    // Share builds a plain-text SEND intent from describeTrack, falling back to
                    // "listening to" plus the app name when the item yields no text.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem fileItem = playlist.getItem(itemId);
                            if (fileItem != null) {
                                String s = describeTrack(fileItem);
                                if (s.length() == 0) {
                                    String textOrResId = AppInfo.getAppName(this, fallbackTextId);
                                    s = getString(R.string.listening_to, textOrResId);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            // Only the item is stored here; showing dialog 3 makes onPrepareDialog
                            // start the fetch for it.
                            pendingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // download + autoplay
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Separate request codes from IdGenerator.next() keep the system from
                            // merging these PendingIntents with earlier ones, since extras are not
                            // compared when PendingIntents are matched.
                            int uniqueId = IdGenerator.next();
                            Playlist petPlaylist = playlist;
                            String fileTitle = item2.title;

                            // The intent, fired after the download completes, plays this index on
                            // AudioService and carries the playlist id, the manager's action
                            // prefix, the title, and a nested PendingIntent that reloads the saved
                            // playlist.
                            Intent preCompleteServiceIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY", null, Audio450605.this, AudioService.class);
                            preCompleteServiceIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", itemId);
                            preCompleteServiceIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                            if (petPlaylist != null) {
                                preCompleteServiceIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", petPlaylist.id);
                            }
                            preCompleteServiceIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX", Audio450605_PlaylistManager.getActionPrefix());
                            if (fileTitle != null && !fileTitle.isEmpty()) {
                                preCompleteServiceIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", fileTitle);
                            }
                            // The nested load intent targets the same JSON filename that
                            // loadPlaylist uses.
                            Intent loadIntent = Audio450605_PlaylistManager.createLoadIntent(Audio450605.this, "Audio450605_playlist.json");
                            preCompleteServiceIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio450605.this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent preCompleteIntent = PendingIntent.getService(Audio450605.this, uniqueId, preCompleteServiceIntent, 0);
                            if (preCompleteIntent != null) {
                                // A bound cache service downloads directly with the completion
                                // intent; otherwise a DOWNLOAD intent with AUTOPLAY set carries it
                                // to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, preCompleteIntent);
                                }
                                else {
                                    Intent cacheServiceIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", item2.uri);
                                    cacheServiceIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", preCompleteIntent);
                                    startService(cacheServiceIntent);
                                }
                                // doPlay is set once the download with auto-play has been
                                // requested; the play event is logged when the method ends.
                                doPlay = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Plain download: the same two routes as above, without auto-play or a
                            // completion intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item2.uri);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", item2.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        // Cancel runs only with a bound cache service, because there is no intent
                        // fallback for it.
                        AudioItem dbItem = playlist.getItem(itemId);
                        if (dbItem != null) {
                            audioCacheService.cancelDownload(dbItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row's track.
                case 14:
                case 15:
                    // play / play paused
                    playTrackAt(itemId);
                    doPlay = true;
                    break;
                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this list and the row is
                        // its current track; otherwise no intent is built.
                        boolean playlistOk = playlist.isSameAs(audioService.getPlaylist());
                        boolean samesame = playlistOk && playlist.isCurrentIndex(itemId);
                        if (samesame) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getPauseAction(), null, Audio450605.this, audioService.getClass());
                        }
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        boolean playlistOk = playlist.isSameAs(audioService.getPlaylist());
                        boolean samesame = playlistOk && playlist.isCurrentIndex(itemId);
                        if (samesame) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getStopAction(), null, Audio450605.this, audioService.getClass());
                        }
                    }
                    break;
                case 18:
                    // reset progress
                    if (audioService != null && playlist != null) {
                        // Reset progress seeks the service to 0 when the row is the current track
                        // of this list, and zeroes the cached progress either way when the cache
                        // service is bound. The list is redrawn only if something was reset.
                        boolean progressReset = false;
                        boolean playlistOk = playlist.isSameAs(audioService.getPlaylist());
                        boolean samesame = playlistOk && playlist.isCurrentIndex(itemId);
                        if (samesame) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            }
                            progressReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            // Delete uses the bound cache service, or a DELETE intent with the
                            // row's uri when unbound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", item2.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class, and processed stays false so its result is
                // returned unchanged.
                default:
                    processed = false;
                    result = super.onContextItemSelected(item);
                    break;
            }
            if (processed) {
                result = true;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        // Started after the switch so pause and stop share one dispatch point.
        if (serviceIntent != null) {
            startService(serviceIntent);
        }

        // One "Audio"/"Play" analytics event is logged for the auto-play download and the play
        // groups.
        if (doPlay) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio450605");
        }

        return result;
    }

    /**
     * Sets up the controls and list, restores track-info and refresh state, reads the auto-play
     * request, then gets the playlist. If the manager is idle, an expandable list is loaded
     * through it and a plain list is built at once from resources. If it is busy, the screen waits
     * for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio450605_activity_title);

        // The controls layout is inflated into the stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id the music_controls layout
            // gives it.
            stub.setInflatedId(-1);
            View result = stub.inflate();
            if (result == null) {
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null){
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // recyclerView is assumed to exist in the audio_main layout; several methods dereference
        // it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Saved state restores the track-info fields, the title and the refresh flags. The keys
        // must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a fetch was under way, so the screen counts as
            // restoring track info even if the dialog flag was false.
            if (pendingTrackItem != null) {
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
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // autoPlayTrack defaults to -1, meaning no auto-play request.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The refresh request is reset on every creation; only an auto-play extra can start
        // playback automatically from here.
        playlistNeedsRefresh = false;
        // When the manager is already loading or expanding, a new request is skipped and the
        // running one's broadcast supplies the list.
        if (!Audio450605_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio450605_track_types, R.array.Audio450605_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved list up to 86400000 ms (24*60*60*1000, the same as onRestart)
                // old is accepted. 0 is passed when the track-info dialog is shown or being
                // restored.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable list is built synchronously from the same four arrays and the
                // saved modes, then bound to the view.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio450605/playlist_9";
                expander = expander.fromResources(this,
                        R.array.Audio450605_track_files,
                        R.array.Audio450605_track_titles,
                        R.array.Audio450605_track_descriptions,
                        R.array.Audio450605_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag and refresh action are computed even while the
            // manager is busy. After recreation they came from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio450605_track_types, R.array.Audio450605_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If we launched the activity while expanding, show the refresh icon until we get a refresh.
            if (Audio450605_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, ad);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown while info
     * is fetched. The activity keeps them as managed dialogs until removeDialog, so
     * onPrepareDialog fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch(id) {
            // The inflated view is kept in trackInfoView, so onPrepareDialog and
            // onSaveInstanceState can reach its fields.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling the progress dialog cancels the running task and removes the dialog, so
            // the next showDialog(3) builds a fresh one and runs onPrepareDialog again.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing happens when no task is pending, for example while a fallback
                        // post from onPrepareDialog is still queued.
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingTrackItem = null;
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

    /**
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps the refresh
     * item only when needRefreshAction is set. A deferred refresh request is applied once the item
     * reference exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Holding the MenuItem lets showRefreshButton and hideRefreshButton expand and collapse
        // its action view later.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshButton();
            }
        }
        else {
            // Clearing the reference makes showRefreshButton fall back to the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = true;
        // The base class overload receives the inflater and the current result and returns the
        // final value.
        result = super.onCreateOptionsMenu(menuInflater, menu, result);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, ad);
    }

    /**
     * Cancels any track-info fetch and stops the blink before the base class tears down. The
     * service reference is dropped here, while unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (progressHideTask != null) {
            progressHideTask.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items handled here return true, and the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, so refreshPlaylistView can restore it after
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio450605");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share prefers the service's now-playing text while the service is prepared, plus the
            // current item's uri when shareable. Otherwise it describes the local current item,
            // and finally falls back to the app name.
            case R.id.share:
                String s = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title) ;
                    }
                    AudioItem cacheItem = audioService.getCurrentItem();
                    if (cacheItem != null && cacheItem.isShareable()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += cacheItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeTrack(playlist.getCurrentItem());
                }

                // Empty text from either route becomes "listening to" plus the app name.
                if (s.length() == 0) {
                    String textOrResId = AppInfo.getAppName(this, fallbackTextId);
                    s = getString(R.string.listening_to, textOrResId);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives them after
            // the mode is applied.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Only unhandled items reach the base class.
        boolean result = handled;
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the fetch whose callback
     * replaces the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Without the flag or the view, the dialog keeps whatever it showed before.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // A missing or empty title shows the "no title" string.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream, description) shows its heading, rule
                // and text only when its field is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                content = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                content = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                header =trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                content = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoDescription);
                        content.setVisibility(View.VISIBLE);

                        // The scroll is posted, so it runs after the new description has been laid
                        // out and trackInfoScrollY can reach its saved offset.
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
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
                break;
            // Picks a metadata source for pendingTrackItem. Live streams are queried only when
            // their url differs from lastCheckedUrl; otherwise empty metadata is shown at once.
            // Assets are read through a file descriptor, and every other file is fetched by url.
            // Each path ends in showTrackInfo, or for a file's tags in fileListener, which closes this
            // dialog.
            case 3:
                // Captured in a final local so the listeners below keep this item even if the
                // field is cleared before they run.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A new live url gets a MetadataFetchTask whose result goes to
                        // showTrackInfo.
                        if (isNewUrl(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            MetadataFetchTask.Listener streamListener = new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfo(trackItem, metadata);
                                }
                            };
                            MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                            pendingLoadTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        // A url already tried without result opens the dialog at once with empty
                        // metadata.
                        showTrackInfo(trackItem, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackItem = trackItem;
                    // File-based items, both assets and remote files, report their tags to this
                    // shared listener.
                    TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(String title, String album, String artist, String year) {
                            // The file's artist, album and year go under the item's own title.
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            fillTrackInfo(trackItem, null);
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened with the asset manager and their file descriptor is given
                    // to AssetInfoTask.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        pendingLoadTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            // An empty key counts like no key, so the uri is used as the path
                            // alone.
                            String folder = playlist != null ? playlist.key : null;
                            // Assets may live in the playlist's folder
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If openFd throws, no task runs. The pending state is cleared and a
                            // posted runnable shows dialog 2 with just the item's own fields.
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(trackItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is fetched by its uri with StreamInfoTask.
                    StreamInfoTask remoteTask = new StreamInfoTask(fileListener);
                    pendingLoadTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // With no pending item, for example after a restore that did not carry one, the
                // progress dialog is just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleHeader = menu.findItem(R.id.shuffle_mode);
        if (shuffleHeader != null) {
            SubMenu submenu = shuffleHeader.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatHeader = menu.findItem(R.id.repeat_mode);
        if (repeatHeader != null) {
            SubMenu submenu = repeatHeader.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int itemId = R.id.repeat_mode_off;
                // OFF and any other value keep the repeat-off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1–3 are those requestStoragePermission passes. A granted first result runs
     * setAsRingtone for the stored item index with the matching type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Empty result arrays, which can come from an interrupted request, count as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }

        // The pending request is cleared for every code, including those passed to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * For expandable lists, returning to the screen resets the ad loader and refreshes the
     * playlist from the manager's recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            // EXPANDED triggers a fresh expansion and SAVED a reload accepting a file up to a day
            // old; any other status leaves the list as it is.
            PlaylistStatus status = Audio450605_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Writes the track-info and refresh state that onCreate reads back; the keys must match there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is under way, which is how onCreate detects
        // that case.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastCheckedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows, and otherwise the key is
        // left out, so onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the broadcast receivers, each guarded so
     * repeated starts do not double them. It then draws the controls before any connection
     * arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio450605.this);

        // Binding uses the START action with player type 0. BIND_AUTO_CREATE creates the service
        // if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, Audio450605.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The return value is kept, so onStop unbinds only after a successful bind call.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts update the title, buttons, seek bar and rows through
        // AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so the broadcasts sent must carry that
            // category to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results from SetRingtoneService go to SetRingtoneReceiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results drive list replacement, expansion and refresh-indicator
        // changes.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually runs before the service connects, so the controls show the empty state until
        // onServiceConnected redraws them.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache sync, unbinds both
     * services, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, since it is already writing
        // the list.
        if (playlistExpandable && !Audio450605_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind whose connection has not arrived still needs unbindService, hence the
        // bindRequested check.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // The views are looked up again on the next start, so a recreated layout is not used
        // through stale references.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears any deferred request when the screen stops.
        hideRefreshButton();
    }

    /**
     * Receives the toolbar's palette colours. A background other than -1 paints the music
     * controls, and the foreground colour goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
            if (control != null) {
                control.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Reacts to playlist manager results: a loaded or expanded list replaces the current one, a
     * missing saved list triggers expansion, and an ERROR_EXPANDING status hides the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded list: the user's saved modes override the list's own, the service's current
            // track carries over, and the view, icons and save are refreshed before the service
            // and UI are updated.
            if ("com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it tests whether the service held no
                // list or the previous list's tracks.
                boolean sameItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved modes are read before the swap, while the old list and service can
                // still act as fallbacks.
                Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();
                Playlist newPlaylist = Audio450605_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // Saving right after loading writes the list back with the saved modes
                    // applied.
                    savePlaylist();
                    // The service adopts the new instance only if it held nothing or the previous
                    // list's tracks, so it keeps playing another screen's list if that is what it
                    // holds.
                    if (sameItem) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the swap the controls and blink are redrawn, as on service connection.
                    updatePlayerUi();
                    // While paused, blink the current time
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressHideTask != null) {
                            progressHideTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: the list is rebuilt from resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get the playlist, if there is one
                boolean sameItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Expanded list: handled like a loaded one, but without a save, since the expand
                // request already asks the manager to save, and the refresh indicator is hidden
                // even when no list came back.
                Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();
                Playlist newPlaylist = Audio450605_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (sameItem) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh indicator is hidden whether or not a list came back.
                hideRefreshButton();
            }
            else if (!"com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app877001.Audio450605.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast's status extra names a PlaylistStatus constant; valueOf
                // throws for any other name.
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING changes the UI, by hiding the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts onto the controls: state changes adjust the buttons, blink and
     * title, position changes move the bar, text changes set the title, and errors show their
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this list, so another screen's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra must name an AudioService.PlaybackState constant for valueOf; every
            // state change ends by redrawing the rows.
            if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button, stops the blink and zeroes the time before
                    // the new track's position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetProgressDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title to empty unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetProgressDisplay();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full updatePlayerUi, which also restarts the per-second
                    // updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetProgressDisplay();
                        break;
                    // Paused starts the blink, and the time stays where playback stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressHideTask != null) {
                            progressHideTask.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
            }
            else if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the title already shows something other than no_track, matching the
                // Stopped handling above.
                String s = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT") ;
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            }
            else if (!"com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
                // Only ERROR carries a message for the title; TRACK_CHANGED is ignored.
                String error = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files on disk and with
     * the service's playback. It returns whether any entry changed, so onPostExecute can redraw
     * the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio450605 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean didSomething = false;
            // Nothing is checked without a playlist or a bound cache service, and the result stays
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With storage unmounted, verifyLocal is false, so every cached flag counts as a
                // missing file and is cleared.
                boolean verifyLocal = isStorageMounted();
                // Queued downloads are resumed only when the network reports online.
                boolean downloadOk = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, itemIsCurrent is compared against
                    // AudioItem.empty() instead of the service's item, so that item is not treated
                    // as current here.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    didSomething = false;
                    // The loop also stops when the task is cancelled, for example in onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Compared once per item and used both for resetting stale playing
                            // states and for mirroring the current state below.
                            boolean itemIsCurrent = item.matches(currentItem);
                            // Only items with a cache entry are checked; others get no new entry
                            // here.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                // A cached flag whose file is gone is cleared. For example, a
                                // flagged item whose file was deleted while storage is mounted is
                                // set to not downloaded and counts as a change.
                                if (cached.cached) {
                                    // Clear the saved flag if the local file is gone
                                    if (!(verifyLocal && activity.isLocalFilePresent(uri))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        didSomething = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gains the flag if the
                                    // file exists and is reset to NONE otherwise; both count as a
                                    // change.
                                    if (verifyLocal && activity.isLocalFilePresent(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // QUEUED items restart their download when online, if they are
                                // downloadable and not live streams.
                                if (downloadOk && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !itemIsCurrent)) {
                                    // A row still marked playing or streaming but not the
                                    // service's current track on this list is set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    didSomething = true;
                                }
                            }
                            // The current item's state follows the service: streaming or playing
                            // while it plays, paused while paused.
                            if (samePlaylist && itemIsCurrent) {
                                // Mirror the service's playback state on the current item
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    // A stopped service leaves the current item's state alone and
                                    // counts no change.
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                didSomething = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service, only verify the saved files
                    int count = currentPlaylist.size();
                    // Without a service, only the file checks run, with the same rules as above.
                    didSomething = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                // A cached flag is kept only if storage is mounted and the file
                                // exists; otherwise it is cleared.
                                if (cached.cached) {
                                    if (verifyLocal && activity.isLocalFilePresent(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    // Unflagged entries matter only when their state is
                                    // DOWNLOADED: the flag is set if the file exists, or the state
                                    // is reset to NONE.
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (verifyLocal && activity.isLocalFilePresent(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is a Boolean, which onPostExecute unboxes.
            return didSomething;
        }

        @Override protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background pass; the list is redrawn only for a
         * completed pass that changed something and while the recycler view still exists.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task skips the redraw even if it changed entries before stopping.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
