/*
 * Shows one playlist of audio tracks in a RecyclerView under a control bar with a seekbar, time
 * labels, play/pause, previous/next, shuffle and repeat. Playback goes through a bound
 * AudioService and download state through a bound AudioCacheService; both are bound in onStart and
 * unbound in onStop, and the local broadcast receivers follow the same lifecycle. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio450600_PlaylistManager,
 * which reports back by broadcast and hands the list over through its static current-playlist
 * slot. When a new list arrives it is reconciled with whatever the service already holds and then
 * shown, and a background CacheSyncTask aligns each row's cache state with the files on disk and
 * the player. Context menu actions, the track info dialog, setting a track as ringtone,
 * notification or alarm sound behind two permission steps, and sharing all work on the activity's
 * playlist field.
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
 * Implements the adapter's row-click and context-menu callbacks so that rows route taps to
 * playTrack and long presses to onCreateContextMenu, with the row position carried as the menu
 * item id.
 */
public class Audio450600
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance because it is static; only isParentReachable uses it, always with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when it receives a real color (not -1), and painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
     * recreation through onSaveInstanceState. Several paths compare it with R.string.no_track to
     * decide whether a real title is currently shown.
     */
    private String statusText;
    /**
     * Filled from the binder in playbackConnection and set to null again in onDestroy; nearly
     * every control path checks it for null and does nothing without a service.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are created and registered in onStart and unregistered and nulled
     * in onStop, so a non-null value means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the moment bindService succeeds in onStart, not only after onServiceConnected;
     * cleared on disconnect and in onStop, which uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Set in cacheConnection once the cache service is connected; many paths fall back to sending
     * an Intent to AudioCacheService when it is still null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started each time the cache service connects, and onStop cancels it before
     * unbinding.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track info dialog and read later by onPrepareDialog to
     * fill its sections and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /* friendly */int trackInfoScrollY;
    /* friendly */String trackInfoTitle;
    /* friendly */String trackInfoAlbum;
    /* friendly */String trackInfoArtist;
    /* friendly */String trackInfoYear;
    /* friendly */String trackInfoShoutcast;
    /* friendly */String trackInfoDescription;
    /* friendly */AudioItem pendingInfoItem;
    /* friendly */TrackInfoTask currentInfoTask;
    /* friendly */volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. It decides whether onCreate loads or builds the list, whether onStop saves it and
     * whether onRestart reloads it, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, refreshAdapter and onServiceConnected start
     * track 0; both reset it once the check has run.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Looked up in onCreate; apart from refreshAdapter, later code calls getAdapter() on it
     * without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row across pauses and refreshes.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps the refresh item, that is when needRefreshAction
     * was true at menu creation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it and hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /* friendly */boolean showingTrackInfo;
    /**
     * The list the activity displays. It can be replaced by the service's own instance when both
     * describe the same playlist, or by a list delivered through PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistCacheMonitor cacheUpdateTask;
    /**
     * The cached views below are found lazily with findViewById; onStop nulls seekBar and
     * titleView, and playTrack nulls titleView, so they are looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* friendly */int nowPlayingIconColor = -1;

    /**
     * Request code and track index of a ringtone, notification or alarm request that is waiting on
     * a permission dialog or on the write-settings screen; -1 means nothing is pending. The "type"
     * value holds the row position, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType podcastPlaybackMode = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the text of the one already showing
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Both icon colors are recomputed by applyToolbarColors, which onCreate calls, so the starting
     * value only holds until then.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and keeps onStart from binding a second
     * time before the connection arrives; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries and their handlers; as initialised, only
     * sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;

    /**
     * Phase of the blinking time label; each blinkTimer tick applies the current phase and then
     * flips it.
     */
    private boolean timeVisible = false;

    /**
     * Created on the thread that constructs the activity, so work posted to it from task callbacks
     * runs on the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once by whichever of onServiceConnected or refreshAdapter first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the activity to AudioService; on connect it reconciles the two playlists and then runs
     * any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; the result of get() is checked
            // for null before any playlist work below.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Brings the seekbar, time labels and buttons in line with the service's current state
            // as soon as it is reachable.
            updateSeekBar();
            // A service paused on this same playlist shows its paused state by blinking the
            // current time label.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation needs both sides; with no playlist yet, PlaylistManagerReceiver does
            // this work later when the list arrives.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's instance so the list shows the service's cursor and state.
                    // Autoplay in the service is held back with setAutoPlay(false).
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes the activity's
                    // list; start position 0 and autoplay off keep the hand-over itself from
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // canPlay keeps autoplay from interrupting anything. A playing service gives
                // false; a service paused on another playlist gives true; a service paused on this
                // playlist gives false; a stopped service gives true.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                // An explicit track from the launching intent wins over the generic pending flag;
                // both are cleared even when canPlay is false, so autoplay is tried only once.
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are drawn from the stored preferences, falling back to the
            // playlist or the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; onStart consults it, together with
            // serviceBinding, to decide whether to bind again.
            serviceBound = false;
        }
    };

    /**
     * Binds AudioCacheService; once connected it loads the cache index and starts a sync of the
     * playlist's cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is opened first and the per-activity file is then merged into
            // it and deleted, so the sync task started next sees one combined set of entries.
            audioCacheService.openFile(CACHE_FILE_NAME);
            audioCacheService.mergeAndDelete(CUSTOM_CACHE_FILE_NAME);
            // A fresh task is needed on each connection because an AsyncTask can run only once;
            // activity must be set before execute since doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio450600.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Both fields go stale together when the cache service disconnects.
            cacheUpdateTask = null;
        }
    };

    /**
     * Toggles the visibility of the current time indicator each time it runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is found lazily, so ticks before it exists do nothing and do not flip the
            // phase.
            if (currentTimeView != null) {
                int visibility;
                // Applies the stored phase and then flips it, so successive ticks alternate
                // between visible and invisible; the interval comes from BlinkTimer.
                if (timeVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Advance the seekbar and the current time indicator once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Needs both the service and the seekbar; with either missing the loop ends without
            // reposting.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // The service reports -1 when it has no position; the label then shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself one second later only while the service is playing, so the
                    // loop stops by itself on pause or stop and updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title "Song", artist "Band", no album and
     * year "1999" give "Song (Band, 1999)", and a shareable item then gets a space and its uri
     * appended. With no title the uri alone is used. Non-empty text passes through
     * R.string.listening_to; empty text, as for a null item, gives an empty result.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty for a null item or an item with neither title nor uri, which makes the
        // method return an empty string.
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
                // Parentheses are added only when at least one of artist, album or year is
                // present; a title with none of them stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // The title is non-empty at this point, so a shareable item always gets a single
                // space before its uri.
                if (item.isShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title the uri alone is used, and it is not checked for shareability.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Example: "Song (Band, 1999)" becomes R.string.listening_to formatted with that text; an
        // empty text returns "" so callers can substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second permission step for ringtone, notification and alarm requests: requestCode selects
     * the sound kind and type carries the playlist row. Both are stored first so that the dialog
     * buttons and onRequestPermissionsResult can still reach them.
     */
    private void requestRingtonePermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        // WRITE_EXTERNAL_STORAGE is required before SetRingtoneService is started; once granted,
        // the request runs immediately in the branch further down.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not yet granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform asks for a rationale, a confirm dialog explains it, and only
                // its OK button launches the system request using the stored code.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio450600.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling the rationale clears the pending request
                                // so a later grant result or settings return cannot act on it.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                // OK and Cancel share one listener and are told apart by the button value;
                // dismissing by back or outside touch goes to cancelListener.
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps each request code to its RingtoneManager type; the row index travels in type.
            // Example: NOTIFICATION_PERMISSION_REQUEST_CODE with row 4 sets row 4 as the
            // notification sound.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request has been handled here, so the pending state is cleared at once.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Both analytics hooks are fixed: the localized activity title and the type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio450600_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The three request codes double as keys for the switches in requestRingtonePermission and
     * onRequestPermissionsResult, so each value must stay distinct.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;

    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;

    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * Asks Audio450600_PlaylistManager to load the saved JSON playlist. maxAge is in milliseconds:
     * onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000 (one day), and onCreate passes
     * 0 while track info is showing or being fetched. The answer arrives later as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.action.LOAD", null,
                this, Audio450600_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450600_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fill the track info fields from the given item and, for live streams, its server metadata.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metaData) {
        // metaData is compared with TrackMetadata.empty() by identity, so only that instance
        // counts as no metadata. Artist, album and year are the item's tags as a tag read left
        // them; a track with none hides their sections in the dialog.
        String shoutcast;
        // Metadata is used only when it is present and not the shared empty instance; a live
        // stream whose fetch failed gets that empty instance and so takes the else branch.
        if (metaData != null && metaData != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A known song title is added under the item title after a blank line, for example
            // "Station" + separator + separator + "Current Song".
            if (metaData.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metaData.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // A non-zero status reads as online; each following line formats one listener or
            // bitrate figure through its string resource.
            sb.append(getString(metaData.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, metaData.peakListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, metaData.maxListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, metaData.bitrate));
            shoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // An empty shoutcast string hides that section in onPrepareDialog, as does an empty
        // artist, album, year or description.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /* friendly */void showTrackInfo(final AudioItem item, final TrackMetadata metaData) {
        // Clearing the task and pending item first means onSaveInstanceState no longer saves this
        // item as in progress and the progress dialog's cancel listener has nothing to cancel.
        currentInfoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            // Task callbacks may arrive off the main thread, and removeDialog and showDialog must
            // run on it, so the work is posted to mainHandler.
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards the progress dialog before the info dialog appears.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog because onPrepareDialog fills the
                    // views only when it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // The returned value is not used here.
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update the shuffle indicator to show whether the playlist is currently being shuffled.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the plain shuffle drawable in the inactive color, SHUFFLE keeps the
        // current drawable and tints it active, and any other value falls back to the inactive
        // look.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveIconColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode by updating internal variables, preferences and the shuffle indicator(s).
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's copy is shuffled first. The service's copy is then shuffled only when it
        // does not have the activity's order, so a copy in that order is left as it is.
        if (playlist != null) {
            // The activity's copy is reshuffled every time SHUFFLE is chosen; choosing SEQUENTIAL
            // only changes the mode field and leaves the current order as it is.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist curPlaylist = null;
        if (audioService != null) {
            curPlaylist = audioService.getPlaylist();
        }
        if (curPlaylist != null) {
            curPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled;
                if (playlist != null) {
                    // When the service holds the very list just shuffled, or one in the same
                    // order, it is not shuffled a second time, which would give the two copies
                    // different orders.
                    shuffled = curPlaylist.hasSameOrder(playlist);
                } else {
                    shuffled = false;
                }
                if (!shuffled) {
                    curPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is stored by enum name under PLAYLIST_MODE_PREFERENCE_KEY and read back by
        // loadShuffleMode with valueOf, so the stored value always follows the enum's names.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        // Button toggles pass a message and get a toast; menu choices pass null and stay silent.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat indicator to show the current repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable;
        // the color filter applied after the switch decides whether it reads as active or
        // inactive.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = activeIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the repeat mode by updating internal variables, preferences and the repeat indicator(s).
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told first so the track that is playing now follows the new mode; then
        // the activity's copy, the icon and the stored preference are updated in the same way as
        // for shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show a confirmation dialog with customizable click handlers.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Builds and shows a plain OK/Cancel dialog; both buttons report to the same listener, and
        // the cancel listener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Toggle the visibility of the play and pause buttons based on the service's current playback state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this playlist; otherwise play
        // shows, so exactly one of the two is visible whenever both views exist.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Return whether the cached file at the given path exists.
     */
    private boolean isCachedFilePresent(String path) {
        // The cache service maps a uri to its local file path; the answer is false when the
        // service is not bound or the uri is null or empty.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /* friendly */boolean hasNewBadHtml(String html) {
        // lastBadHtml holds the uri of the last live stream whose metadata fetch returned nothing.
        // Example: after a failed fetch for stream A, asking about A gives false, so no new fetch
        // is made, while stream B gives true.
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * First permission step on devices that gate system settings: opens the system screen for this
     * package. The answer returns through onActivityResult with RESULT_CODE_WRITE_SETTINGS, where
     * the stored code and row continue to requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri names this app so the settings screen opens on its own
                        // toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                        startActivityForResult(intent, RESULT_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Hand the given playlist to the audio service, keeping the current track position
     * when the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to the playlist field before calling, so the comparisons
        // below are made against the new list itself.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkIntegrity();
                // When the service's list does not match, the new list is only taken over if it
                // still describes the same playlist; a different playlist in the service is left
                // untouched and the service keeps it.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's cursor is trusted only if it points at the item the service is
                    // actually playing; otherwise that item is looked up in the new list, first as
                    // an item and then by uri, giving -1 when it is not found.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new list's own cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show it
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast is created on first use and retexted
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int accentColor) {
        // -1 means no accent color is known yet, so the text color of the toolbar theme is used; a
        // real accent is used as it is.
        if (accentColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeIconColor = accentColor;
        }
        // The inactive color starts as the active one and is replaced by the theme's secondary
        // variant of it when a toolbar theme exists.
        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeIconColor);
        }
        // Transport controls, the title and the time labels take the active color; shuffle and
        // repeat start inactive, and updateShuffleIcon and updateRepeatIcon tint them active when
        // their mode is on.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeIconColor);
        }
    }

    /**
     * Set an audio track as the system's default ringtone, notification sound, or alarm sound.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        // Checks are made in this order: external storage mounted, a playlist present, a valid row
        // with an item, not a live stream, and for ringtones a phone-capable device. Each failure
        // ends in a long toast.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String info = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, info);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean usable = true;
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without a phone.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            usable = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        if (usable) {
                            // The work is handed to SetRingtoneService with the item, the playlist
                            // key as its folder and the RingtoneManager type; its outcome is
                            // broadcast back to SetRingtoneReceiver.
                            Intent intent = new Intent(Audio450600.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
                            intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", type);
                            Audio450600.this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String info = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, info);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Update the total time indicator with the given text. If the view object has not
     * yet been cached, find it. If it cannot be found, do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * This method should be called in response to user interaction.
     *
     * @param position Index into the playlist, must be valid and playable.
     */
    private void playTrack(int position) {
        // The playlist cursor moves before the service is told, so the list already shows the
        // chosen row while playback starts.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter; with no adapter or no item at this position, nothing
        // is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Handing over the whole list with autoplay off lets the PLAY intent's TRACK_INDEX
            // pick the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached view makes updateSeekBar's titleView == null test true, so the
            // title is refreshed from the service's now-playing text.
            titleView = null;
            // If the connection was lost, the same intent is used to bind again; updateSeekBar
            // then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Update the current time indicator with the given text. If the view object has not
     * yet been cached, find it. If it cannot be found, do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Always gives "audio_event"; the analytics call sites invoke it without using the result.
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Maps each RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException, and the callers here only pass the three types.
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Set the track title indicator with the given text. If the view object has not
     * yet been cached, find it. If it cannot be found, do nothing.
     */
    private void setTrackTitle(String text) {
        // statusText is stored even when the view cannot be found, so the text still survives
        // recreation.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Built with the application context because the intent is handed to a service.
        Intent expandIntent = new Intent("com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio450600_PlaylistManager.class);
        // The expander describes an empty list with this activity's key, modes and owner; it is
        // placed in the manager's static slot, and the manager fills it from the resource arrays
        // named by the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio450600/playlist_6";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio450600_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio450600_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio450600_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio450600_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio450600_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450600_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Progress shows until the receiver handles PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        showRefreshAction();
    }

    /**
     * Refresh the adapter.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its click and context-menu
            // listener; later calls only swap the playlist into it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio450600));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveScrollPosition, or to the top when none is stored.
        restoreScrollPosition();
        // Autoplay fires only when the service is stopped, or paused on a different playlist. A
        // service paused on this same playlist stays paused. autoPlayTrack is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in a file shared under AUDIO_ACTIVITY_PREFERENCES, while
     * scroll state uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode is null only when getPrefs returns null. Otherwise the stored mode, or
        // OFF when nothing is stored, wins and the playlist and service fallbacks are skipped.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as for repeat: the stored mode, defaulting to SEQUENTIAL, wins unless no
        // preferences are available.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name;
        // setRepeatMode only ever stores enum names.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFERENCE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scroll to the previously saved scroll position, if any.
     */
    private void restoreScrollPosition() {
        // Read from the activity-private store; 0, the top row, when nothing has been saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt(LIST_POSITION_PREFERENCE_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Save the current scroll position in the view.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first completely visible row is saved; NO_POSITION, as with an empty list, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_PREFERENCE_KEY, index);
                    if (playlist != null) {
                        // The playlist's player state and current index are saved alongside the
                        // scroll row.
                        editor.putString(PLAYBACK_STATE_PREFERENCE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reset the seekbar and the current time indicator to the start.
     */
    private void resetSeekBar() {
        // Used when playback stops: the bar and the label go back to zero, and the label reads
        // "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this same playlist, whatever its playback state; pause,
        // stop and an unprepared player all still count.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * If Marshmallow or higher, return whether the app can change Android system
     * settings, otherwise return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Return whether the device has telephony capability or not.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Start flashing the current time indicator.
     */
    private void startBlinking() {
        // The timer repeatedly runs the blink Runnable until resetTimeDisplay or onDestroy stops
        // it.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Return whether external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only and other states return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Show the progress indicator if the menu item has been created, otherwise record
     * a flag so the view is set correctly when created.
     */
    private void showRefreshAction() {
        // Example: a refresh started in onCreate before the menu exists leaves the flag true, and
        // onCreateOptionsMenu then calls this again to expand the real item.
        boolean flag;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Hide the progress indicator if it exists and clear the flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Bring the seekbar, the time indicators and the play/pause buttons in line with the service.
     */
    private void updateSeekBar() {
        // The seekbar is looked up on every call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The active branch runs only when the service holds this playlist; anything else
            // drops to the reset at the end.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The duration in the player's units is the seekbar maximum, so setProgress
                    // takes positions directly.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service when the view is not cached yet (for
                    // example right after playTrack), when no title was ever set, or when the
                    // title still reads "no track".
                    if ((titleView == null) || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String timeString;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    // -1 means the duration is unknown and shows as "0:00".
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Post a Runnable that will advance the seekbar.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second loop in progressUpdater, which keeps going only
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Add a onSeekBarChangeListener to handle user scrubbing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Seeking is sent only while the service holds this playlist, but the
                            // label follows the thumb in both cases.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reset for an unrelated or missing service: bar disabled, times zeroed, title "no
            // track", blinking stopped and rows redrawn so none stays marked as playing.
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

    private void savePlaylist() {
        // The current list is put into the manager's static slot before the SAVE intent, since the
        // manager reads it from there.
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.action.SAVE", null,
                this, Audio450600_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450600_playlist.json");
        Audio450600_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        // Redraws both mode indicators from the effective modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stop flashing the current time indicator and leave it visible.
     */
    private void resetTimeDisplay() {
        // Stopping the timer can leave the label in its hidden phase, so it is forced visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer laid out, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // The results of these two calls are discarded; the event is logged with fixed strings.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450600");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id, which onContextItemSelected reads back,
        // and the group id to name the action.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the header then shows its
                // title.
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone additionally requires telephony, matching the check in setRingtoneOrSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission resumes the stored
        // request with the storage permission step; a refusal drops it.
        if (requestCode == RESULT_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        // Play hands the service the whole list, with the current index or 0 and PLAYER_TYPE 0;
        // without a connected service the tap does nothing.
        if (view.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio450600");
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.prev) {
            // While the service holds this playlist it moves to the previous track itself;
            // otherwise only the local cursor moves and the rows redraw, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.next) {
            // Same rule for next, with the local cursor advanced as a manual step.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and confirms with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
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
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position set when the menu was built; -1 means an entry without a
        // row, which goes to the base class.
        int currentPosition = item.getItemId();
        if (currentPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The group id selects the action. Groups other than those added in onCreateContextMenu
        // are handled here too and act on the row given by the item id.
        switch (groupId) {
            case START_PLAYBACK_GROUP:
                if (audioService != null && playlist != null) {
                    // The service is rewound to 0 only when it plays this playlist and the row is
                    // its current track. In both branches the cached progress for that uri is reset to 0.
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentPosition);
                    boolean triggerAdapterRefresh = false;
                    if (isCurrentPlaylist) {
                        // Rewinding the playing track clears the start position and autoplay
                        // before seeking to 0.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(currentPosition), 0);
                        }
                        triggerAdapterRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(currentPosition), 0);
                        triggerAdapterRefresh = true;
                    }
                    if (triggerAdapterRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly when the cache service is bound and
            // otherwise through a DELETE intent to it.
            case DELETE_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentPosition);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            case PLAY_AFTER_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentPosition);
                    // Only downloadable, non-live items are fetched.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntent.getService returns an existing one when code and intent
                        // match apart from extras, so a shared code would let one track's play
                        // request replace another's.
                        int code = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        // The PLAY intent names the row, player type, playlist id, manager key
                        // prefix and title so the service can start this track after the download
                        // completes.
                        Intent playIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", currentPosition);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio450600_PlaylistManager.getKeyPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", trackTitle);
                        }
                        // A second PendingIntent that reloads the saved playlist file is included
                        // in the play request.
                        Intent loadIntent = Audio450600_PlaylistManager.createLoadIntent(this, "Audio450600_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                        if (pendingIntent != null) {
                            // The cache service downloads and then fires the play PendingIntent;
                            // when unbound, the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio450600");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download: without autoplay, directly or by intent depending on whether the
            // cache service is bound.
            case DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_GROUP:
                // Cancelling works only through a bound cache service; otherwise the entry does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(currentPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PLAY_AFTER_DOWNLOAD_IF_CACHED_GROUP:
            // Both groups start the row at once through playTrack.
            case PLAY_GROUP:
                playTrack(currentPosition);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio450600");
                break;
            case PAUSE_GROUP:
                // Pause and stop both reset the start position and autoplay before sending their
                // action.
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track.
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentPosition);
                    if (isCurrentPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_GROUP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentPosition);
                    if (isCurrentPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Storing the item and showing the progress dialog is enough: onPrepareDialog for that
            // dialog starts the fetch for pendingInfoItem.
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentPosition);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            // Notification, alarm and ringtone follow one path: write settings first when the
            // platform demands it, then the storage permission, with the row passed in the type
            // argument.
            case NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, currentPosition);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, currentPosition);
                    }
                }
                break;
            case ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_PERMISSION_REQUEST_CODE, currentPosition);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, currentPosition);
                    }
                }
                break;
            case RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_CODE, currentPosition);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, currentPosition);
                    }
                }
                break;
            case SHARE_GROUP:
                // Shares the row's text; with no title or uri the app name is used instead, and
                // errors give a toast and start nothing.
                if (shareAllowed) {
                    Intent send = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentPosition);
                        if (audioItem != null) {
                            String info = buildNowPlayingText(audioItem);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, AppInfo.getAppName(this, nowPlayingIconColor));
                            }
                            send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (send != null) {
                        startActivity(send);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event; unknown groups went to the base class above.
        return true;
    }

    /**
     * Keys in the shared mode preferences and in the activity-private store; each must keep its
     * value to read back data written before.
     */
    private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";

    private static final String PLAYLIST_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";

    private static final String PLAYBACK_STATE_PREFERENCE_KEY = "playerState";

    private static final String CURRENT_TRACK_PREFERENCE_KEY = "currentTrack";

    private static final String LIST_POSITION_PREFERENCE_KEY = "listIndex";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the layout, through setContentView(), before the views below are
        // looked up.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio450600_activity_title);
        // The controls layout is inflated into the stub; if inflation gives nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);  // inflated views shouldn't have an id
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control routes its clicks to onClick; missing buttons are skipped.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count can change while the list keeps a fixed size, so layout is not redone for
        // content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True when the track info dialog was showing or a fetch was in progress before
        // recreation; it changes the max age used to load the playlist.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // Keys here must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item lets onPrepareDialog restart the fetch when the progress
            // dialog is shown again.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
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
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay request from the launcher is read once here and consumed later by
            // refreshAdapter or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already busy, its broadcast will deliver the list; otherwise this
        // activity chooses between loading a saved list and building one from resources.
        if (!Audio450600_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio450600_track_types, R.array.Audio450600_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 gives 86,400,000 ms, a one-day maximum age for the saved
                // list.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with the modes taken from preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio450600/playlist_6";
                expander = expander.fromResources(this, R.array.Audio450600_track_files, R.array.Audio450600_track_titles, R.array.Audio450600_track_descriptions, R.array.Audio450600_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable state is recomputed; after recreation the saved
            // value is kept. Progress shows only while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio450600_track_types, R.array.Audio450600_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio450600_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies an
        // accent.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept so onPrepareDialog can fill it each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both closing paths clear the flag so the dialog is not restored
                                // or filled again.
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
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch, interrupting it, and
                // discards the dialog; with no task running, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Fields are filled only while the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String name;
                    // A missing or empty title shows the "no title" string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        name = trackInfoTitle;
                    } else {
                        name = getString(R.string.track_has_no_title);
                    }
                    textView.setText(name);
                }
                View tickLine = trackInfoView.findViewById(R.id.artist_heading);
                View separatorLine = trackInfoView.findViewById(R.id.artist_line);
                TextView label = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise; artist, album, year, shoutcast and
                // description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (tickLine != null) {
                        tickLine.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoArtist);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tickLine != null) {
                        tickLine.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                tickLine = trackInfoView.findViewById(R.id.album_heading);
                separatorLine = trackInfoView.findViewById(R.id.album_line);
                label = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (tickLine != null) {
                        tickLine.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoAlbum);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tickLine != null) {
                        tickLine.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                tickLine = trackInfoView.findViewById(R.id.year_heading);
                separatorLine = trackInfoView.findViewById(R.id.year_line);
                label = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (tickLine != null) {
                        tickLine.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoYear);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tickLine != null) {
                        tickLine.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                tickLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
                label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (tickLine != null) {
                        tickLine.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoShoutcast);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tickLine != null) {
                        tickLine.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                tickLine = trackInfoView.findViewById(R.id.description_heading);
                separatorLine = trackInfoView.findViewById(R.id.description_line);
                label = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (tickLine != null) {
                        tickLine.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoDescription);
                        label.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted Runnable so it runs
                            // after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (tickLine != null) {
                        tickLine.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Showing the progress dialog starts the fetch for pendingInfoItem; live streams ask
            // the server for metadata, other items have their tags read.
            final AudioItem currentInfoItem = pendingInfoItem;
            if (currentInfoItem != null) {
                if (currentInfoItem.type.isLiveStream()) {
                    // A stream whose last fetch failed skips the network and shows only its stored
                    // fields; a null result marks the uri as bad and shows the empty metadata.
                    if (hasNewBadHtml(currentInfoItem.uri)) {
                        pendingInfoItem = currentInfoItem;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metaData) {
                                if (metaData == null) {
                                    lastBadHtml = currentInfoItem.uri;
                                    metaData = TrackMetadata.empty();
                                }
                                showTrackInfo(currentInfoItem, metaData);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        currentInfoTask = metadataTask;
                        metadataTask.execute(new String[]{currentInfoItem.uri});
                        return;
                    }
                    showTrackInfo(currentInfoItem, TrackMetadata.empty());
                    return;
                }
                pendingInfoItem = currentInfoItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(String title, String album, String artist, String year) {
                        // The tags are written into the playlist's own item, so later dialogs and
                        // share text for this row use them.
                        currentInfoItem.artist = artist;
                        currentInfoItem.album = album;
                        currentInfoItem.year = year;
                        showTrackInfo(currentInfoItem, null);
                    }
                };
                if (currentInfoItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    currentInfoTask = assetInfoTask;
                    try {
                        String requestedFilename = currentInfoItem.uri;
                        String audioFolder = playlist != null ? playlist.key : null;
                        // Asset paths sit under the playlist key folder. Example: key
                        // "Audio450600/playlist_6" and uri "a.mp3" give
                        // "Audio450600/playlist_6/a.mp3"; with no key the uri alone is used.
                        String path = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + requestedFilename : requestedFilename;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentInfoTask = null;
                        pendingInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(currentInfoItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item has its tags read from its uri by StreamInfoTask.
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                currentInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{currentInfoItem.uri});
                return;
            }
            // With nothing to fetch, as after recreation without a pending item, the empty
            // progress dialog is discarded once this prepare call returns.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with the share icon, or removed entirely when
        // sharing is turned off.
        if (showShareAction) {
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
        // Keeping the refresh item also records it for showRefreshAction, and a request made
        // before the menu existed is replayed now.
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container that onCreate filled.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback does not post dialogs for a destroyed
        // activity.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingInfoItem = null;
        // Later callbacks see no service; blinking stops so the timer no longer touches the view.
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String info = "";
                // With a prepared service, the share text uses the service's now-playing text,
                // unless it is "no track", plus the current item's uri when shareable.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (info.length() > 0) info += " ";
                        info += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (info.length() == 0) {
                    // replace it with something that displays the app name
                    info = getString(R.string.listening_to, AppInfo.getAppName(this, nowPlayingIconColor));
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(send);
                break;
            }
            case R.id.refresh:
                // The scroll row is saved first so refreshAdapter can return to it once the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio450600");
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // result stays false so the base class also sees the selection after the mode is
                // set.
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only with a playlist; without one the selection goes to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                // Always answers with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and playback cursor are stored each time the activity leaves the
        // foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry matching the effective shuffle mode; the repeat submenu
                // below works the same way, defaulting to "off".
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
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
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                // On a grant, the stored row is set as the matching sound; a denial does nothing
                // further.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, including those passed to the base
        // class.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an expanded list is expanded again and a saved
        // one reloaded with the one-day maximum age; other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio450600_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An item whose info is still being fetched is saved so onCreate can resume the fetch.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on each start so preference changes made elsewhere take effect.
        podcastPlaybackMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before binding so a second onStart before the connection arrives
        // does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value of bindService becomes the bound flag, so a failed bind leaves it
            // false and is tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts are local to the app and handled by AudioServiceReceiver, which
            // ignores them unless the service holds this playlist.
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
            // Result broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Load, save, expand and error broadcasts from the playlist manager feed
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service may be connected, in which case it resets the controls;
        // onServiceConnected runs it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio450600_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The cached views are cleared so the next start looks them up again and updateSeekBar
        // refreshes the title.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no swatch color; the bar background is then left as it is while the icon colors
        // are still recomputed.
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout supplies the recycler, the controls stub and the ad container that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Group ids of context menu entries; onContextItemSelected switches on them, so each must be
     * unique.
     */
    private static final int RINGTONE_GROUP = 1;

    private static final int NOTIFICATION_GROUP = 2;

    private static final int ALARM_GROUP = 3;

    private static final int SHARE_GROUP = 4;

    private static final int TRACK_INFO_GROUP = 6;

    private static final int PLAY_AFTER_DOWNLOAD_GROUP = 11;

    private static final int DOWNLOAD_GROUP = 12;

    private static final int CANCEL_DOWNLOAD_GROUP = 13;

    private static final int PLAY_GROUP = 14;

    private static final int PLAY_AFTER_DOWNLOAD_IF_CACHED_GROUP = 15;

    private static final int PAUSE_GROUP = 16;

    private static final int STOP_GROUP = 17;

    private static final int START_PLAYBACK_GROUP = 18;

    private static final int DELETE_DOWNLOAD_GROUP = 19;

    private static final int RESULT_CODE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * The shared cache index opened by the cache service, and this activity's own file, which is
     * merged into it and then deleted.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    private static final String CUSTOM_CACHE_FILE_NAME = "Audio450600_cache.dat";

    /**
     * Name of the preferences file that stores the shuffle and repeat modes.
     */
    private static final String AUDIO_ACTIVITY_PREFERENCES = "com.mivorio.dev710560.app877001.AudioActivity";

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the list is replaced: true when the service has
                // no playlist or holds the same one as the list being replaced, false when it
                // holds another playlist or is not bound.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio450600_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes are written onto the loaded list so a saved file cannot
                    // override the user's current choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The adopted list is saved again right after it is shown.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service already paused on this list gets the blinking time label, as on
                    // connection.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is built by expanding the resources
                // instead.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that no save follows and the refresh progress is
                // hidden at the end, whether or not a list arrived.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio450600_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // A SAVED broadcast needs no action; an ERROR with status ERROR_EXPANDING hides the
            // refresh progress. The status extra must be a PlaylistStatus name, or valueOf throws.
            if (!"com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app877001.Audio450600.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so events from
            // another list never touch these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on anything else,
                // including null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title and the pause button and clears the time
                        // ahead of playback.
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
                        // Stopped resets the bar and buttons and blanks a real title while keeping
                        // "no track".
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeDisplay();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through updateSeekBar, which sets the duration and starts
                        // the progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track"; a stopped service that is still showing a real
                // title is blanked instead of showing the new text.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR shows its message in place of the title.
            if (!"com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Bring the cache states of the playlist's items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, assigned before execute; doInBackground reads its fields from the
         * worker thread.
         */
        Audio450600 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist localPlaylist = activity.playlist;
            boolean updated = false;
            if (localPlaylist != null && activity.audioCacheService != null) {
                // The network state is read once, and queued downloads below start only on Wi-Fi.
                boolean wifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    // Whether the service holds this list decides which row, if any, may carry a
                    // playing, streaming or paused state.
                    boolean currentPlaylist = localPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist in the service, currentItem comes from
                    // AudioItem.empty(). The checks below also test currentPlaylist, so no row of
                    // this list is treated as current.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = localPlaylist.size();
                    updated = false;
                    // The loop also stops as soon as the task is cancelled, for example from
                    // onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = localPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameAsCurrentItem = item.matches(currentItem);
                            // Rows without a cache entry skip the file checks, though the
                            // current-item update below still applies to them.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry is marked not downloaded unless its file
                                // exists.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFilePresent(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading on Wi-Fi only if the item is
                                // downloadable and not live.
                                if (wifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !sameAsCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current row mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and no change when stopped.
                            if (currentPlaylist && sameAsCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is checked: pinned entries lose their
                    // downloaded mark when the file is gone, and DOWNLOADED entries are confirmed
                    // or reset.
                    int count = localPlaylist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = localPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFilePresent(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed and reaches onPostExecute, which redraws the rows only when
            // something changed.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean updated = (Boolean) o;
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
            // it is.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
