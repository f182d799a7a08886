/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle, repeat and a seek bar. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by the
 * Audio450613_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * local receivers; onStop saves the playlist, cancels background work, unbinds and unregisters, so
 * each onStart rebuilds that state. The activity's playlist and the service's playlist are kept in
 * step on connect, on load and on each play request. Per-track context menus set ringtones through
 * a permission flow, share text, show track info through dialogs 3 (progress) and 2 (result), and
 * run cache actions, while CacheSyncTask reconciles the cache database with the files on disk.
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
import android.text.format.DateUtils;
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

public class Audio450613 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist, null until onCreate builds it from resources or the manager
     * broadcasts a loaded or expanded one. onServiceConnected may swap it for the service's
     * instance when isSameAs matches, so afterwards both sides share one object and its current
     * index.
     */
    private Playlist playlist;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; most methods
     * check it for null because it stays null until the first connection arrives.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once onServiceConnected has run; bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Passed to AppInfo.getAppName to build the fallback share text when no track text is
     * available; the shown code never changes it from -1.
     */
    int playerIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * These four flags gate the ringtone, notification, alarm and share entries:
     * onCreateContextMenu adds an entry only when its flag is true, and onContextItemSelected
     * checks the same flag again before acting, so a stale menu item cannot act once its flag is
     * false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    /**
     * True while the track info dialog (id 2) is meant to be showing; saved and restored across
     * recreation, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; non-null only while dialog 3 is running a fetch.
     * onCreate treats a restored non-null value as a fetch in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task of any of the three kinds (stream metadata, asset tags, stream tags);
     * its non-null value also tells the listeners that dialog 3 is still up and must be removed.
     */
    TrackInfoTask metadataTask;
    /**
     * Vertical scroll of the dialog's ScrollView, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog so a rotated dialog opens at the same place; reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The six trackInfo strings are the dialog's content; each empty or null one hides its
     * heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last live-stream URL whose metadata fetch returned null; isNewUrl compares against it so
     * that URL skips the network fetch next time. It is volatile so a write made on another thread
     * is seen by readers.
     */
    volatile String lastBadHtml;

    /**
     * A single Toast reused by showToast.
     */
    private Toast toast;
    private boolean blinkVisible = false;
    /**
     * Both colours start as a translucent white and are replaced in applyToolbarTheme; the repeat
     * and shuffle icons pick between them to show on and off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and a service consumes it
     * and resets it to -1, so the track starts at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Asks to play track 0 once the playlist and service are both ready; it is set to false in
     * onCreate and cleared wherever it is consumed.
     */
    private boolean playFirstPending;
    /**
     * True when the playlist must come through the playlist manager rather than straight from
     * resources; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * The background cache reconciliation started after the cache service connects; onStop cancels
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Mirrors the text last put in the title view, even when the view is missing. Several places
     * compare it with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    private boolean showShareAction = true;
    /**
     * needRefreshAction keeps the refresh menu item; startProgressWhenReady remembers a request to
     * expand its progress view that arrived before the menu existed, and onCreateOptionsMenu
     * replays it.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean retainingConfig;
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int rotation = -1;

    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the three
     * receivers; it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistCacheMonitor audioCacheApi;

    /**
     * pendingPermissionRequest holds the sound type 1 to 3 and pendingTrackIndex the track, both
     * -1 when idle. They carry a ringtone request across the rationale dialog, the system
     * permission prompt and the write-settings screen, because those answers arrive in separate
     * callbacks.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * The refresh menu item, or null before the menu is created or when the refresh action is
     * removed; showRefreshAction and hideRefreshAction need it.
     */
    private MenuItem refreshItem;

    /**
     * Created on the thread that builds the activity, the main thread, and used to move
     * info-dialog updates from task callbacks onto it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * One static checker shared by every instance of this activity, used by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Runs on connect: it stores the service, refreshes the controls, restarts the pause blink,
     * reconciles the two playlists and then consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from serviceRef;
            // audioService is checked for null before use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs right after serviceBound is set so the controls reflect the service's current
            // state before the playlist reconciliation below.
            refreshPlaybackUi();

            // onStop stops the blink timer, so a service found paused on this playlist after
            // rebinding needs the blink started again here.
            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // Reconciliation: when the service already holds a non-empty playlist that isSameAs
            // ours, the activity adopts the service's instance and points the adapter at it, so
            // both share the current index. When the service has no playlist or an empty one, ours
            // is handed over. A different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Playback may start only when the service is stopped, or paused on another
                // playlist. Example: service playing this list gives false; paused on a different
                // list gives true; paused on this list gives false, so the user's paused track is
                // not replaced.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                // An explicit track from the intent wins over playFirstPending; both requests are
                // dropped once handled, even when canPlay is false.
                if (autoPlayTrackIndex >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    playFirstPending = false;
                }
            }

            // The icons follow getShuffleMode and getRepeatMode, which prefer the saved
            // preferences over the playlist or service values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service link: on connect it opens audio_cache.dat, calls mergeAndDelete with this
     * activity's own cache file name, and then starts CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete
                    ("Audio450613_cache.dat");

            // The task reads the activity through its audio field, so that field is set before
            // execute starts doInBackground.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio450613.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "Band", no album, year
     * "1999" gives "Song (Band, 1999)". For a shareable item, a space and its uri are appended.
     * Without a title the uri alone is used. Non-empty text goes through the listening_to string;
     * a null item, or one with no text, gives an empty string.
     */
    private String describeItem(AudioItem song) {
        String descriptionText = "";

        if (song != null) {
            String trackTitle = song.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = song.artist;
                String trackAlbum = song.album;
                String trackYear = song.year;
                // A field counts as present only when it is non-null and non-empty.
                boolean hasArtist = (trackArtist != null) ? trackArtist.length() > 0 : false;
                boolean hasAlbum = (trackAlbum != null) ? trackAlbum.length() > 0 : false;
                boolean hasYear = (trackYear != null) ? trackYear.length() > 0 : false;

                String titleText = trackTitle;
                // Example: title "Song", no artist, album "Live", year "2001" gives "Song (Live,
                // 2001)"; with only a year it gives "Song (2001)"; with none of the three the
                // title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += trackArtist;
                        if (hasAlbum) {
                            titleText += ", ";
                            titleText += trackAlbum;
                        }
                        if (hasYear) {
                            titleText += ", ";
                            titleText += trackYear;
                        }
                    } else if (hasAlbum) {
                        titleText += trackAlbum;
                        if (hasYear) {
                            titleText += ", ";
                            titleText += trackYear;
                        }
                    } else if (hasYear) {
                        titleText += trackYear;
                    }
                    titleText += ")";
                }

                descriptionText = titleText;
                // The uri is added only for shareable items, after a single space.
                if (song.isShareable()) {
                    String url = song.uri;
                    if (descriptionText.length() > 0)
                        descriptionText += " ";
                    descriptionText += url;
                }
            } else {
                // Without a title the uri is used whether or not the item is shareable.
                String url = song.uri;
                if ((url != null) && (url.length() > 0)) {
                    descriptionText = url;
                }
            }
        }

        String messageString = descriptionText.length() > 0 ? getString(R.string.listening_to, descriptionText) : "";
        return messageString;
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and a phone device when the type is a ringtone; the first failing check shows a long
     * toast and stops. The work itself runs in SetRingtoneService, which gets the item, the
     * playlist key as the folder and the type. ringtoneType must be one of the three
     * RingtoneManager types, because getTypeName throws for any other.
     */
    private void setRingtone(int trackListIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackListIndex)) {
                item = playlist.getItem(trackListIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER",
                            playlist.key);
                    serviceIntent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * One Toast is reused, so repeated taps on shuffle or repeat replace the shown text instead of
     * queueing more toasts. Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and this playlist
     * is the service's. Passing true while another playlist is active still shows play. The
     * buttons are looked up once and cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isActive = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible) to this activity's own
     * preferences under listIndex, plus the playlist's player state name and current index. commit
     * writes synchronously, so the value is stored before onPause returns. Nothing is written when
     * there is no layout manager.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisible == RecyclerView.NO_POSITION)
                lastVisible = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisible);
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
     * Counts as a phone when the telephony service is missing or reports any phone type other than
     * PHONE_TYPE_NONE, so only a present manager reporting NONE returns false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return name;
    }

    /**
     * Static so CacheSyncTask can call it from its background thread; true only for the
     * MEDIA_MOUNTED state, so read-only storage also returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean ok = Environment.MEDIA_MOUNTED.equals(state);
        return ok;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String eventName = ("Audio".toLowerCase());
        return eventName + "_event";
    }

    /**
     * Reads the row stored by saveScroll, defaulting to 0, and scrolls the list there.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Creates the adapter on first use, passing the activity for the adapter's listener roles, and
     * otherwise swaps the playlist into the existing adapter. Returns early when the recycler is
     * missing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio450613));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // Restoring after the playlist is set means the saved row is looked up among the new rows.
        restoreScroll();

        // As in the connect callback, auto-play here starts a track only when the service is
        // stopped, or paused on a different playlist. A track already running or paused from this
        // playlist is not restarted. The pending request is cleared either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matchingPlaylist = (playlist.isSameAs(servicePlaylist));
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matchingPlaylist = (playlist.isSameAs(servicePlaylist));
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                    playTrack(0);
                playFirstPending = false;
            }
        }
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void setSoundWithPermission(int soundType, int trackListIndex) {
        // Stored before the permission check because the rationale dialog and
        // onRequestPermissionsResult read these fields, not the arguments.
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackListIndex;

        int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission there are two paths: when Android says a rationale should be
        // shown, a confirm dialog asks first and OK sends the request; otherwise the request goes
        // out at once. Either way the method returns and the result arrives in
        // onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The sound type doubles as the request code, so
                                        // onRequestPermissionsResult can switch on it directly to
                                        // pick the ringtone type.
                                        ActivityCompat.requestPermissions(Audio450613.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    // Cancel, any other button and dismissing the dialog all drop
                                    // the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(message, dialogListener, cancelListener);
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                return;
            }
        }

        // Reached only with permission already granted; types outside 1 to 3 do nothing.
        switch (soundType) {
            case 1: {
                setRingtone(trackListIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(trackListIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(trackListIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // Clearing here means a later permission result cannot replay this request.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back-press or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager service to load the playlist saved in Audio450613_playlist.json,
     * passing maxAge in milliseconds. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.action.LOAD", null,
                this, Audio450613_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450613_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Example: item title "Radio" and a loaded song
     * title "Tune" give "Radio", two line separators, then "Tune". The stream text holds five
     * lines: online or offline status, current and unique listeners, peak, maximum and bitrate.
     * Artist, album and year are blanked, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata result) {
        String property = System.getProperty("line.separator");
        String titleText = audioItem.title;
        String listenerText = "";
        // TrackMetadata.empty() is compared by reference, so only that exact instance counts as
        // having no data.
        if ((result != null) && (result != TrackMetadata.empty())) {
            String loaded = result.getSongTitle();
            if (loaded.length() > 0) {
                titleText += property;
                titleText += property;
                titleText += loaded;
            }

            // Any non-zero status counts as online.
            listenerText = getString(result.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            listenerText += property;
            listenerText += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);
            listenerText += property;
            listenerText += getString(R.string.metadata_peak_listeners, result.peakListeners);
            listenerText += property;
            listenerText += getString(R.string.metadata_max_listeners, result.maxListeners);
            listenerText += property;
            listenerText += getString(R.string.metadata_bitrate, result.bitrate);
        }
        trackInfoTitle = titleText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = listenerText;
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the live-stream fetch listener. It clears the fetch state at once, then on the
     * main thread removes the progress dialog 3, fills the fields and shows dialog 2 from the top.
     */
    private void showTrackInfo(final AudioItem mp3Item, final TrackMetadata result) {
        metadataTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    setTrackInfo(mp3Item, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(mp3Item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when the mode is SHUFFLE. The
     * service's playlist gets the same mode but is shuffled only when hasSameOrder says it does
     * not already match ours, so one shuffle is not undone by a second. The choice is saved under
     * PLAYLIST_MODE and a non-empty toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matchesCurrent = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!matchesCurrent)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * getSavedShuffleMode returns a value whenever the preferences exist, SEQUENTIAL by default,
     * so the playlist and service fallbacks apply only when getSharedPreferences gives null.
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
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (sharedPreferences != null) {
            String modeString = sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * OFF and any unlisted mode use the plain repeat icon in the secondary colour; ONE_TRACK uses
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (mode) {
                case OFF: {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set on the next line replaces this one, so primaryColor is
                    // the tint that shows.
                    iconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same fallback order as getShuffleMode, ending at OFF; in practice the saved value, OFF by
     * default, is returned whenever preferences exist.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.RepeatMode mode = null;
        if (sharedPreferences != null) {
            String modeString = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes reset the
     * drawable to the shuffle icon in the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through setRepeatMode rather than through
     * its playlist's field. The mode is saved under REPEAT_MODE, so getRepeatMode returns it from
     * then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; it is separate from the
     * per-activity preferences that saveScroll uses.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app877001.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * True only when the service and playlist both exist and the service's playlist isSameAs ours.
     * Broadcast handling, seeking, the play and pause buttons, and prev and next all depend on it.
     */
    private boolean isPlaylistActive() {
        boolean active = (audioService != null && playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
        return active;
    }

    /**
     * Leaves the time text visible so a stop mid-blink does not hide it.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible; the timer is started
     * while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it sets the seek bar and time text, then
     * reschedules itself through the seek bar. It stops after the first run in which the service
     * is not playing, or once the service or seek bar is null. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int currentTime = audioService.getPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                String timeText = TimeFormatter.format(currentTime);
                setCurrentTime(timeText);
            } else {
                seekBar.setProgress(currentTime);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private void setCurrentTime(String message) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(message);
    }

    private void setTotalTime(String message) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(message);
    }

    /**
     * The request code is the sound type set in setSoundWithPermission. When the first result is
     * granted, the stored track index is used. The pending fields are cleared for every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 apps may write system settings without asking, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean ok;
        if (Build.VERSION.SDK_INT >= 23) {
            ok = Settings.System.canWrite(this);
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; OK starts it with request code 50, which onActivityResult watches for. Cancel or
     * dismiss drops the request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackListIndex) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackListIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * On return from the write-settings screen the permission is checked again. When granted and a
     * request is pending, setSoundWithPermission continues with the storage permission step;
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio450613_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Binds the audio service with a START intent carrying player type 0; BIND_AUTO_CREATE creates
     * the service if needed, and the link is ready in onServiceConnected. Each receiver is
     * registered only while its field is null, and onStop unregisters and nulls it, so repeated
     * starts register once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a bind that fails is tried again on
            // the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app877001.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter(
                    "com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Runs before the connection arrives, so the controls show the state of whatever service
        // reference the activity still holds.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info dialog state and the title. The LastBad7Html key must stay the same as
        // the one onCreate reads.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the dialog is showing and its view exists;
        // otherwise the last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * When the menu is not built yet the request is remembered in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * The share item is forced into the action bar with its icon or removed, depending on
     * showShareAction. The refresh item is kept only when needRefreshAction is set, and its
     * pending progress request is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position before asking the manager to rebuild the playlist,
            // so the list can return to the same row.
            case R.id.refresh: {
                saveScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio450613");
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            // Stop goes to the service as a STOP action intent, not as a direct call.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text: when the service has a prepared track, it uses its now-playing text
            // (unless that is the no_track text) plus the uri of a shareable current item, for
            // example "Tune" and uri U give the listening_to text for "Tune", a space, then U.
            // Otherwise it describes the playlist's current item; if still empty, it names the
            // app.
            case R.id.share: {
                String url = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        url = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (url.length() > 0)
                            url += " ";
                        url += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    url = describeItem(playlist.getCurrentItem());
                }

                String messageString = url;
                if (messageString.length() == 0)
                    messageString = getString(R.string.listening_to,
                            AppInfo.getAppName(this, playerIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageString);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the sub-menu entry that matches the current mode; repeat starts from the off entry,
     * so OFF and any unlisted mode select it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int selectedId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS: {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }
                }
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Only for playlists that come through the manager: it resets the ad loader and looks at the
     * manager's saved status. EXPANDED expands again; SAVED reloads the file when it is less than
     * a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio450613_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Publishes a fresh expander (key, automatic load mode, current shuffle and repeat modes,
     * owner class name) as the manager's current playlist, then sends the resource array ids for
     * files, titles, descriptions and track types. SAVE_AFTER_EXPANDING makes the manager write
     * the file afterwards. The result arrives as PLAYLIST_EXPANDED, which hides the progress shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio450613_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio450613/playlist_13";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio450613_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio450613_track_files);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio450613_track_titles);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio450613_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio450613_track_types);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450613_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so it is set before
     * the SAVE intent is sent.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.action.SAVE", null,
                this, Audio450613_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450613_playlist.json");
        Audio450613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False for null and for the URL whose last fetch failed; any other URL is new.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = (url != null) && (!url.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Checks for the file at the path the cache service gives for the address; false when the
     * service is gone or the address is null or empty. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCached(String address) {
        boolean result = false;

        if ((audioCacheService != null) && (address != null) && (address.length() > 0)) {
            File file = new File(audioCacheService.getFilePath(address));
            result = file.exists();
        }

        return result;
    }

    /**
     * Shows one of two states. With no service, or another playlist active, the seek bar is
     * disabled and zeroed, both times show 0:00, the title shows no_track, and the blink stops.
     * Otherwise the bar is enabled and, once the track is prepared, takes its range, position,
     * times and title from the service and starts polling while playing. The seek bar is looked up
     * again on every call.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlaylistActive())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // The list is redrawn because row markers for the playing track no longer apply.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when no title is showing yet or it is
                    // no_track, so an error or broadcast title set earlier is not overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String timeText = TimeFormatter.format(seekPos);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    String totalTimeText = (totalTime != -1) ?
                            TimeFormatter.format(totalTime) : "0:00";
                    setTotalTime(totalTimeText);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each refresh. Only user drags act: they seek
                // the service when this playlist is active and always update the time text, so
                // dragging an inactive bar only moves the label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlaylistActive())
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

                // Called for prepared and unprepared tracks alike, so the buttons match the
                // service even before preparation finishes.
                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play always hands the activity's playlist to the service and resets its start
                // position. It starts at the playlist's current index, or 0 when there is no
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450613");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With this playlist active the service moves to the previous track; otherwise
                // only the local playlist's index moves and the list is redrawn, and nothing
                // plays.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when active, otherwise the local
                // index advances with MANUAL as the reason.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String toastText;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(mode, toastText);
            } else if (id == R.id.indicator_repeat) {
                String toastText;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;
                    }
                    default: {
                        return;
                    }
                }

                setRepeatMode(mode, toastText);
            }
        }
    }

    /**
     * The value 0xffffffff is treated specially: the primary colour then comes from the text
     * colour of the toolbar_theme attribute; if that attribute is missing the previous
     * primaryColor stays. Any other value becomes primaryColor directly. secondaryColor is derived
     * from the theme when present, otherwise it equals primaryColor. Play, pause, title, times,
     * prev and next take the primary colour; shuffle and repeat take the secondary.
     */
    private void applyToolbarTheme(int primaryColorLocal) {
        int colorToUse = primaryColorLocal;
        if (colorToUse == 0xffffffff) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                colorToUse = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = colorToUse;
            }
        } else {
            primaryColor = colorToUse;
        }

        secondaryColor = primaryColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of 0xffffffff leaves the control bar's background unchanged; the theme is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryColorLocal) {
        if (color != 0xffffffff) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(primaryColorLocal);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause so the scroll position and track state are stored before the
        // activity may be killed.
        saveScroll();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved unless the manager is busy
     * saving or expanding, the sync task is cancelled, both services are unbound and all three
     * receivers unregistered. Cached views are dropped so the next refresh looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio450613_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onServiceConnected starts the blink again after onStart binds.
        stopBlink();

        // bindRequested covers a bind whose connection has not arrived yet; unbinding is still
        // needed then.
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A running info task is cancelled so its listener cannot show dialogs after the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        Object retain = super.onRetainCustomNonConfigurationInstance();
        return retain;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * Setup order: controls are inflated and wired, the list set up, saved dialog and menu state
     * restored, the auto-play index read, then the playlist built or requested. Ads, the volume
     * stream and the default theme come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio450613_activity_title);

        // The controls come from a ViewStub; View.NO_ID keeps the stub's own id on the inflated
        // layout, so the music_controls lookups in onToolbarSwatchReady still work.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a saved fetch was in progress; onPrepareDialog for dialog 3 then restarts it
        // from trackInfoItem.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String titleText = savedInstanceState.getString("StatusText");
            statusText = titleText;
            if (titleText != null)
                setTrackTitle(titleText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent prevIntent = getIntent();

        if (prevIntent != null) {
            // AutoPlayTrack selects a track to start once the service connects; -1 means none.
            autoPlayTrackIndex = prevIntent.getIntExtra("AutoPlayTrack", -1);

            prevIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle: an expandable playlist is loaded from its JSON file, accepting
        // a file up to a day old, or with max age 0 when a track info dialog or fetch is being
        // restored. A non-expandable one is built right here from the four resource arrays and
        // shown at once.
        if (!Audio450613_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio450613_track_types,
                    R.array.Audio450613_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = ((!showingTrackInfo) && (!gettingInfo)) ? DateUtils.DAY_IN_MILLIS : 0;
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio450613/playlist_13";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Audio450613_track_files,
                        R.array.Audio450613_track_titles,
                        R.array.Audio450613_track_descriptions,
                        R.array.Audio450613_track_types);
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding: on a fresh start the expandable flag is
            // worked out again, while after recreation the saved flags stand. The progress view is
            // shown only for expansion.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio450613_track_types,
                        R.array.Audio450613_track_files);
            }

            if (Audio450613_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // The special value makes applyToolbarTheme take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(0xffffffff);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched. Dialog 2's
     * view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it; OK or
     * cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                result = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch, drops the item and removes dialog 3 so
                // it is built fresh next time; when no task is running, cancelling does nothing
                // more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the lookup that will lead
     * to dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The dialog is filled only while showingTrackInfo is set and its view exists.
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // An empty or null title shows the track_has_no_title text.
                    if ((title == null) || (title.length() <= 0))
                        title = getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Artist, album, year, stream info and description follow one pattern: heading,
                // divider and text become visible with non-empty text, and all three are set to
                // GONE otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is reapplied only when a description is shown, and it
                        // is posted so it runs after layout has measured the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

                break;
            }
            // Three lookup paths. Live streams fetch station metadata unless this URL failed
            // before, in which case the dialog opens at once with no data. Asset tracks read tags
            // from the packaged file, and all other tracks read tags from the stream. Each path
            // ends by showing dialog 2.
            case 3: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final String currentUrl = audioItem.uri;
                        if (isNewUrl(currentUrl)) {
                            trackInfoItem = audioItem;
                            MetadataFetchTask.Listener stationListener =
                                    new MetadataFetchTask.Listener() {
                                public void onMetadataLoaded(TrackMetadata result) {
                                    if (metadataTask != null) {
                                        removeDialog(3);
                                    }

                                    // A failed fetch (null) marks this URL, so the next request skips
                                    // the lookup.
                                    if (result == null) {
                                        lastBadHtml = currentUrl;
                                    }

                                    showTrackInfo(audioItem, result);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(stationListener);
                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            // TrackMetadata.empty() is the instance setTrackInfo treats as having
                            // no data, so only the item's title and description appear.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener mp3Listener =
                                new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                                if (metadataTask != null)
                                    removeDialog(3);
                                metadataTask = null;
                                trackInfoItem = null;
                                // The file's tags fill the dialog; the item's title stands in for
                                // a missing title tag.
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        };
                        // Asset uris are relative to the playlist key used as a folder. Example:
                        // key "Audio450613/playlist_13" and uri "a.mp3" open
                        // "Audio450613/playlist_13/a.mp3"; with no playlist or an empty key the
                        // bare uri is used.
                        boolean localFile = audioItem.isAsset();
                        if (localFile) {
                            AssetInfoTask task = new AssetInfoTask(mp3Listener);
                            metadataTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.key : null;
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio450613.this,
                                                    R.string.unable_to_open_mp3_file,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(mp3Listener);
                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Nothing to look up, so the progress dialog is removed on the main thread.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
              break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450613");
    }

    /**
     * Marks the track as current, then acts only when the adapter has an item at that index. The
     * playlist is handed to the service with auto-play off, and a PLAY intent carries the index.
     * The play intent is also used to bind when no connection exists yet; otherwise the controls
     * refresh at once. titleView is cleared so the next title update looks the view up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Context menu groups: 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share, 6 = track info.
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        // Each entry's item id is the track position, which onContextItemSelected reads back
        // through getItemId. Without a valid position no entries are added.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setRingtone makes later.
            if (canSetRingtone) {
                if (isPhoneDevice())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track index; an id of -1, or an unknown
     * group, goes to the superclass. Groups 1 to 3 need the write-settings permission first, which
     * sends the user to the settings screen, then the storage permission, then setRingtone.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (canSetRingtone) {
                        if (canWriteSettings())
                            setSoundWithPermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                }
                case 2: {
                    if (canSetNotification) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                }
                case 3: {
                    if (canSetAlarm) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                }
                // Shares the describeItem text for the chosen track, falling back to the app name
                // when it is empty.
                case 4: {
                    if (canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String messageString = describeItem(selectedItem);
                                if (messageString.length() == 0) {
                                    messageString = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, playerIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3
                // starts the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download-then-play for downloadable, non-live items: a PLAY intent with index,
                // player type, playlist id, manager prefix and title is wrapped in a PendingIntent
                // and given to the cache service download, or sent with a DOWNLOAD intent when the
                // service is not bound.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && (selectedItem.isDownloadable())
                                && (!selectedItem.type.isLiveStream())) {
                            // Each PendingIntent gets a fresh request code because the system
                            // matches PendingIntents by intent and request code while ignoring
                            // extras, so two downloads with different TRACK_INDEX extras would
                            // otherwise share one.
                            int requestCode = IdGenerator.next();
                            Playlist selectedPlaylist = playlist;
                            String titleText = selectedItem.title;
                            Intent intent = new Intent(
                                    "com.mivorio.dev710560.app877001.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                            if (selectedPlaylist != null) {
                                intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID",
                                        selectedPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio450613_PlaylistManager.getPackagePrefix());
                            if ((titleText != null) && (!titleText.isEmpty())) {
                                intent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", titleText);
                            }
                            // The nested load intent lets the play request reload this playlist
                            // from Audio450613_playlist.json.
                            Intent loadIntent = Audio450613_PlaylistManager.createLoadIntent(this,
                                    "Audio450613_playlist.json");
                            intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio450613");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: goes through the bound cache service, or through a DOWNLOAD
                // intent with AUTOPLAY false when it is not bound.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && (selectedItem.isDownloadable())
                                && (!selectedItem.type.isLiveStream())) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Both groups play the chosen track the same way a row tap does.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450613");
                    break;
                }
                // Pause and stop (16 and 17) act only when the chosen track is the current one of
                // the playlist the service is playing; otherwise nothing is sent.
                case 16: {
                    boolean isActiveItem = (audioService != null) && (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(trackIndex));
                    if (isActiveItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    boolean isActiveItem = (audioService != null) && (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(trackIndex));
                    if (isActiveItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Rewinds the chosen track: when it is the service's current track the player
                // seeks to 0 as well; any track's saved progress is reset to 0 in the cache. The
                // list is redrawn only when something changed.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Reconciles the cache database with the files on disk and the service's playback state, off
     * the main thread. doInBackground returns a Boolean saying whether anything changed, and
     * onPostExecute redraws the list only then. The loops check isCancelled each pass, so the
     * cancel in onStop stops the work early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio450613 audio;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;

            // Reads the playlist once; a later swap in the activity does not affect this pass.
            Playlist playlist = audio.playlist;
            if ((playlist != null) && (audio.audioCacheService != null)) {
                // Storage and network state are sampled once for the whole pass.
                boolean canCache = isStorageMounted();
                boolean canDownload = NetworkState.isOnline();

                if (audio.audioService != null) {
                    boolean isPlaylistActive = playlist.isSameAs(audio.audioService.getPlaylist());
                    // With another playlist active an empty item is used for comparison, and the
                    // playback-state updates below also require isPlaylistActive.
                    AudioItem currentlyPlayingItem = (isPlaylistActive) ?
                            audio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); ++trackIndex) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem == null)
                            continue;
                        String uri = playlistItem.uri;
                        boolean isPlayingItem = playlistItem.matches(currentlyPlayingItem);

                        boolean exists = audio.audioCacheService.hasEntry(uri);
                        if (exists) {
                            // Synchronize disk and cache database
                            CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                            // If it's in the cache, it should exist.
                            if (cacheItem.cached) {
                                // An entry marked cached whose file is missing, or whose storage
                                // is unmounted, is marked not downloaded.
                                boolean isCached = (canCache && audio.isCached(uri));
                                if (!isCached) {
                                    audio.audioCacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry not yet marked cached is confirmed when the
                                // file exists, or reset to NONE when it does not.
                                boolean isCached = (canCache && audio.isCached(uri));
                                if (isCached) {
                                    audio.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // Read from the snapshot taken before the updates above, so a change
                            // made earlier in this pass is not seen here.
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued downloads resume only when online; PLAYING or STREAMING left
                            // on a track that is not the current one of the active playlist
                            // becomes STOPPED.
                            if (canDownload && (itemState == CacheItem.CacheState.QUEUED)) {
                                if (playlistItem.isDownloadable()) {
                                    if (!playlistItem.type.isLiveStream())
                                        audio.audioCacheService.downloadFile(playlistItem.uri);
                                }
                            } else if (((itemState == CacheItem.CacheState.PLAYING)
                                    || (itemState == CacheItem.CacheState.STREAMING))
                                    && ((!isPlaylistActive) || (!isPlayingItem))) {
                                audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // The current track's cache state mirrors the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged when stopped.
                        if (isPlaylistActive && isPlayingItem) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk and database checks run; play states are
                    // left as they are.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); ++trackIndex) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem == null)
                            continue;
                        String uri = playlistItem.uri;

                        boolean exists = audio.audioCacheService.hasEntry(uri);
                        if (exists) {
                            // Synchronize disk and cache database
                            CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                            // If it's in the cache, it should exist.
                            if (cacheItem.cached) {
                                boolean isCached = (canCache && audio.isCached(uri));
                                if (!isCached) {
                                    audio.audioCacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = (canCache && audio.isCached(uri));
                                if (isCached) {
                                    audio.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }

            return modified;
        }

        @Override
        protected final void onPostExecute(Object message)
        {
            // A cancelled task makes no UI changes.
            if (isCancelled())
                return;

            boolean modified = (Boolean) message;
            if (!modified)
                return;

            if (audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while this playlist is the service's; broadcasts about
     * other playlists are dropped. STATE_CHANGED names a PlaybackState; valueOf throws for a
     * missing or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlaylistActive())
                return;

            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service title, the pause button and a zeroed position.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    // Paused shows play and blinks the time.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                    // Playing refreshes everything, which also restarts position polling.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }
                    // Stopped zeroes the position and clears the title unless it already shows
                    // no_track.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    }
                }
                // Every state change redraws the list so row markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, new text is blanked when a title
                // other than no_track is showing. Example: stopped with "Tune" shown and text
                // "Next" arriving gives an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; a null message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED swap in the manager's playlist, reapply
     * the saved modes, line it up with the service and refresh; LOADED also saves it. NOT_LOADED
     * starts an expansion. EXPANDED and an ERROR_EXPANDING status hide the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the swap, against the old playlist: true when the service has
                // no playlist or holds this one, so the service should receive the new instance.
                boolean wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio450613_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes come from the preferences, not from the loaded file, so the user's
                    // latest choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved back through the manager.
                    savePlaylistState();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is built again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio450613_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // No save here, because the expand request asked the manager to save after
                    // expanding.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev710560.app877001.Audio450613.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // UI.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Callers set the playlist field to loadedPlaylist first, so the matches check compares the
     * service's playlist with the loaded one. When the service holds an unrelated playlist, the
     * method returns without handing anything over. When it holds the same list in another form,
     * the playing track's index is carried across, the player state is copied, and the loaded list
     * goes to the service.
     */
    private void restorePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist is playing right now.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        // The playing playlist is different from the loaded playlist.
                        return;
                    }

                    // The service's own index is kept when its item there is the service's current
                    // item. Example: the service is at index 3 and that item is the one playing,
                    // so the loaded list is set to index 3. Otherwise the playing item is searched
                    // by item, then by uri, for example finding it at 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    boolean matchingIndex = ((currentIndex != -1) && (AudioItem.areSame
                            (servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())));
                    if (!matchingIndex) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the loaded list's index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                        loadedPlaylist.setCurrentIndex(currentIndex);
                }

                // Copies the service's playback state so the list markers show what is actually
                // playing.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
