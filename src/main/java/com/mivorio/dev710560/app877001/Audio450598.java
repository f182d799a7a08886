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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons, and the adapter's listener for
 * row taps and row context menus, so all three interfaces route back into this class.
 */
public class Audio450598 extends MivorioActivity
    implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_GET_TRACK_INFO shows a
     * progress spinner while a task fetches data, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int request_manage_write_settings = 50;
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes; scroll position
     * is kept separately in getPreferences.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app877001.AudioActivity";
    private static final String PREFKEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name handed to the playlist manager for every load, save and expand, so all three act
     * on the same stored playlist.
     */
    private static final String JSON_FILENAME = "Audio450598_playlist.json";
    /**
     * 86400000 ms is 1000 * 60 * 60 * 24, one day, passed as MAX_AGE_MILLISECS on a normal load.
     */
    private static final long DEFAULT_CACHE_AGE = 86400000L;
    /**
     * Passed as the max age instead of DEFAULT_CACHE_AGE when onCreate is restoring a shown or
     * pending track info dialog.
     */
    private static final long ALWAYS_LOAD = 0L;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean firstRun = true;

    // The playlist being displayed.
    private Playlist playlist;
    /**
     * Passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int statusCode = -1;
    /**
     * Last text given to setTrackTitle; compared against the no_track string to decide whether the
     * title may be replaced, and saved in instance state.
     */
    private String statusText;
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Tint and accent colours start at this value and are replaced by applyToolbarColors.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;

    /**
     * True once bindService for the cache service succeeds or connects; cleared in onStop and on
     * disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation of cache entries, started when the cache service connects and
     * cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and set
     * back to null in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Used by saveScroll and restoreScroll to keep the list position across stops and reloads.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bind already
     * requested, so onStart does not bind twice and onStop still unbinds a bind whose connection
     * has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Ringtone, notification and alarm entries start disabled; onCreateContextMenu and the
     * checkPermissionAnd methods test these flags.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown or removed.
     */
    private boolean shareVisible = true;
    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;

    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Flipped by each blinker tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * True when the track resources describe an expandable playlist, which must come from the
     * playlist manager; saved in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a service exist; refreshAdapter and
     * onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; played once, then
     * reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Created with the activity, so it posts to the main thread; used to run dialog work requested
     * by track info callbacks.
     */
    private final Handler uiHandler = new Handler();

    // Settings.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; callers check it
     * for null because commands can arrive before the connection.
     */
    private AudioService audioService;

    // A Toast that we can re-use.
    private Toast toast = null;
    // The refresh menu item.
    private MenuItem refreshItem;
    /**
     * True when showRefreshItem ran before the options menu existed, so onCreateOptionsMenu
     * expands the refresh item later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; only expandable playlists can be refreshed.
     */
    private boolean needRefreshAction;
    /**
     * Pending ringtone request: code 1 is ringtone, 2 notification, 3 alarm, and the item is the
     * playlist position; both are -1 when nothing is pending. They survive the confirm dialog, the
     * permission prompt and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;

    // Metadata task.
    private PlaylistCacheMonitor metadataTask;

    // Track info dialog state.
    private View trackInfoView;
    /**
     * Track info dialog contents, kept in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can restore it after recreation.
     */
    boolean showingTrackInfo;
    int	trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress and is saved so it
     * can restart after recreation.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewBadHtml; volatile so a write made on any thread is seen
     * by the next read.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;

    /**
     * Returns "audio_event", since "Audio" is lower-cased before the suffix is added.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Passing WHITE means "use the theme": the tint then comes from the toolbar theme's text
     * colour if that theme attribute exists, otherwise the previous tint is kept. The accent is
     * derived from the tint through the themed context and equals the tint when there is no
     * toolbar theme. Transport buttons and time and title texts get the tint; the shuffle and
     * repeat indicators get the accent, which updateShuffleIndicator and updateRepeatIndicator use
     * for the off state.
     */
    private void applyToolbarColors(int theTintColor) {
        if (theTintColor == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            tintColor = theTintColor;
        }

        accentColor = tintColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), tintColor);
        }

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }

    /**
     * Before API 23, write-settings access is granted at install time, so only API 23 and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= 23) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * Codes 1, 2 and 3 match the cases in requestRingtonePermission and
     * onRequestPermissionsResult. When settings cannot be written, the user is sent to the system
     * settings screen first, and onActivityResult continues the request.
     */
    private void checkPermissionAndSetRingtone(int itemId) {
        if (ringtoneEnabled) {
            if (canWriteSettings()) {
                requestRingtonePermission(1, itemId);
            } else {
                requestSettingsPermission(1, itemId);
            }
        }
    }

    private void checkPermissionAndSetNotification(int itemId) {
        if (notificationEnabled) {
            if (canWriteSettings()) {
                requestRingtonePermission(2, itemId);
            } else {
                requestSettingsPermission(2, itemId);
            }
        }
    }

    private void checkPermissionAndSetAlarm(int itemId) {
        if (alarmEnabled) {
            if (canWriteSettings()) {
                requestRingtonePermission(3, itemId);
            } else {
                requestSettingsPermission(3, itemId);
            }
        }
    }

    /**
     * No permission is checked here; the item's description is sent as plain text through
     * ACTION_SEND, and a missing playlist or item only shows a toast.
     */
    private void checkPermissionAndShare(int itemId) {
        if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    String content = describeItem(item);
                    // Falls back to the app's name when the description came out empty.
                    if (content.length() == 0) {
                        String status = AppInfo.getAppName(this, statusCode);
                        content = getString(R.string.listening_to, status);
                    }

                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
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
    }

    /**
     * Only downloadable items that are not live streams are queued; queueFile downloads and then
     * plays the track.
     */
    private void downloadAndPlay(int itemId) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                queueFile(itemId, item);
            }
        }
    }

    /**
     * Without a bound cache service the download goes through a DOWNLOAD start intent with
     * AUTOPLAY false; with one, it is called directly. Live streams and non-downloadable items are
     * ignored.
     */
    private void downloadItem(int itemId) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (audioCacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", item.uri);
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    audioCacheService.downloadFile(item.uri);
                }
            }
        }
    }

    /**
     * The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast on
     * PlaylistManagerReceiver; the latter makes it expand from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.action.LOAD",
                null, this, Audio450598_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the pending task state, then posts the dialog work through uiHandler so it runs on
     * the main thread whichever thread calls this. The progress dialog is removed and replaced by
     * the info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String metadataText = "";
                    // Null metadata, or the TrackMetadata.empty() object that onPrepareDialog
                    // passes for a live stream whose uri is not new, shows only the item title.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String NL = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // For item title "Radio" and song title "Tune" the dialog title
                            // becomes "Radio", two line separators, then "Tune".
                            trackInfoTitle = item.title + NL + NL + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero metadata status is shown as online and zero as offline.
                        String statusText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersText =
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);

                        metadataText = statusText + NL +
                                currentListenersText + NL +
                                peakListenersText + NL +
                                maxListenersText + NL +
                                bitrateText;
                    }
                    // An empty metadata block, artist, album or year hides that section in
                    // onPrepareDialog, so only title, stream metadata and description can appear
                    // here.
                    trackInfoShoutcast = metadataText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Setting showingTrackInfo before showDialog is required, because
                    // onPrepareDialog fills the fields only while it is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Closes the track info dialog if it is open, so the next showDialog builds it afresh.
     */
    void dismissTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * New info opens scrolled to the top.
     */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog's one button, OK, stays as it is: onPrepareDialog fills the fields.
     */
    void updateTrackInfoButtons() {
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount or a missing card returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Defaults to true when no TelephonyManager is returned; false only for PHONE_TYPE_NONE, such
     * as a device without a phone radio.
     */
    private boolean hasTelephony() {
        boolean bRet = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            bRet = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return bRet;
    }

    /**
     * This builds "title (artist, album, year)" from the non-empty parts, then appends the uri.
     * For example, title "Intro", artist "Band", album "Live" and a uri give "Intro (Band, Live)
     * <uri>". With no title only the uri is used. Non-empty text is then placed into the
     * listening_to string; otherwise an empty string is returned.
     */
    private String describeItem(AudioItem item) {
        String retval = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                retval = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    retval += " (";
                    if (hasArtist) {
                        retval += item.artist;
                        if (hasAlbum) {
                            retval += ", " + item.album;
                        }
                        if (hasYear) {
                            retval += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        retval += item.album;
                        if (hasYear) {
                            retval += ", " + item.year;
                        }
                    } else if (hasYear) {
                        retval += item.year;
                    }
                    retval += ")";
                }

                // The uri is appended only for items that report isShareable.
                if (item.isShareable()) {
                    if (retval.length() > 0) {
                        retval += " ";
                    }
                    retval += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                retval = item.uri;
            }
        }

        return retval.length() > 0 ? getString(R.string.listening_to, retval) : "";
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, telephony present for the ringtone type. Each failure shows a long toast. On success
     * the item, the playlist key as folder and the type go to SetRingtoneService, whose result
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, msg, duration).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
                        intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, msg, duration).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
     * callers here pass only those three.
     */
    private String ringtoneTypeName(int type) {
        int resId = 0;
        switch(type) {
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
     * The pending code and item are stored first because the permission result arrives later in
     * onRequestPermissionsResult, which reads pendingRequestItem. With storage already granted the
     * action runs at once and the pending state is cleared; otherwise the system is asked, after a
     * rationale dialog when Android says one should be shown.
     */
    private void requestRingtonePermission(int code, int itemId) {
        pendingRequestCode = code;
        pendingRequestItem = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the stored code 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to the ringtone type.
                                ActivityCompat.requestPermissions(Audio450598.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so a later settings or
                                // permission result does not act on it.
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            return;
        }

        // Any code outside 1 to 3 sets nothing but still clears the pending request below.
        switch (code) {
            case 1:
                setRingtoneFor(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFor(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFor(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package;
     * onActivityResult re-checks canWriteSettings and continues through requestRingtonePermission
     * with the stored pending values.
     */
    private void requestSettingsPermission(int code, int itemId) {
        pendingRequestCode = code;
        pendingRequestItem = itemId;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app instead of
                        // the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                        startActivityForResult(intent, request_manage_write_settings);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which branches on the button id; cancelling the dialog goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The playlist's current index is set before the adapter lookup, so the list highlights the
     * track even when no service is bound yet. The service gets this playlist and a play intent
     * for the index; if it is not yet bound, binding starts with that same intent, otherwise the
     * seek bar is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // startPosition and auto-play are set before the play intent, whose TRACK_INDEX picks
                // the track.
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar replace the title
                // with the service's now-playing text.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Builds a PLAY intent for the track, wraps it in a PendingIntent and hands it to the cache
     * service, so playback starts when the download finishes. It also nests a pending LOAD intent
     * for this playlist's file. If the cache service is not bound, a DOWNLOAD start intent carries
     * the same pending intent with AUTOPLAY true.
     */
    private void queueFile(int itemId, AudioItem item) {
        int requestId = IdGenerator.next();
        Playlist currentList = playlist;
        String title = item.title;
        // Intent to call when the download is complete.
        Intent playIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY",
                null, this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", itemId);
        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
        if (currentList != null) {
            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", currentList.id);
        }
        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX",
                Audio450598_PlaylistManager.getPrefsName());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", title);
        }
        Intent loadIntent = Audio450598_PlaylistManager.createLoadIntent(this, JSON_FILENAME);
        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
        if (pendingIntent != null) {
            if (audioCacheService != null) {
                audioCacheService.download(item.uri, false, true, pendingIntent);
            } else {
                Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio450598");
        } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives in saved state and
     * reaches the view on a later call.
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
     * The time views are looked up once and cached; onStop drops only titleView and seekBar.
     */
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
     * The blinker may have left the current time invisible, so stopping it also forces the view
     * visible again.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml, false for null; onPrepareDialog
     * uses it to choose between fetching stream metadata and showing empty metadata.
     */
    private boolean isNewBadHtml(String html) {
        boolean retval = false;
        if (html != null && !html.equals(lastBadHtml)) {
            retval = true;
        }
        return retval;
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * service maps it to; PlaylistCacheTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Builds a fresh playlist shell with the fixed key and the current modes and hands it to the
     * manager through the static setCurrentPlaylist before starting EXPAND with the resource array
     * ids. SAVE_AFTER_EXPANDING asks the manager to store the result, and the refresh item spins
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio450598_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same key onCreate gives a playlist built straight from resources.
        expander.key = "Audio450598/playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio450598_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450598_track_files);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450598_track_titles);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450598_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450598_track_types);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The manager gets the playlist through the static setCurrentPlaylist, not inside the intent,
     * so it must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.action.SAVE", null,
                this, Audio450598_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        Audio450598_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the options menu has not been created yet, the request is remembered and
     * onCreateOptionsMenu expands the item later.
     */
    private void showRefreshItem() {
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to the first row.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example an
     * empty list, which is stored as 0. Player state and current track are stored beside it, and
     * commit writes synchronously.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap in the new playlist, keeping the adapter. Scroll is restored after each swap.
     * Whichever of this method or onServiceConnected first has both a playlist and a service
     * consumes the pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int layoutResId = R.layout.audio_list_row_audio450598;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutResId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();

        // See if we need to start playing a track.
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on another list, so a
            // paused copy of this list is not restarted. A requested track index wins over a plain
            // pending start at track 0.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the auto-play flags are left alone.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * When the service holds this playlist, the service advances and its broadcasts update the
     * screen; otherwise only the local playlist index moves and the list is redrawn to show it.
     */
    private void nextClick() {
        if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (playlist != null) {
            // Not playing this playlist, so just advance in the playlist and update the display.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void prevClick() {
        if(isPlayingThisPlaylist()) {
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
    }

    /**
     * The pause button shows only while playing this activity's playlist, and in every case
     * exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show_pause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show_pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show_pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever the playback
     * state; false with no service or no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (playlist.isSameAs(currentList)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The seek bar is looked up on every call. Unless the service holds this playlist, the
     * controls reset to an idle state with the no_track title. Otherwise, once the service is
     * prepared, the maximum becomes the duration, position and times are filled, the 1 s progress
     * loop starts if playing, and the listener is installed again, replacing the previous one.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached, no title is set, or
                    // the placeholder shows, so a title set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                            // Only user drags seek, and only while this playlist is in the
                            // service; the time label follows the drag either way.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track if it is the same list.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkIntegrity();
                // When the service's list does not match this one and is not even the same list,
                // the service keeps its list and nothing is handed over.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // The service list's index is kept if its item is the service's current item;
                    // otherwise the current item is found in the new list by item, then by uri. If
                    // the reloaded list moved that track from index 3 to 5, indexOf returns 5 and
                    // the new list's current index becomes 5.
                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Whenever the service had a list, the new list takes over its player state before
                // replacing it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL, and valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retval = Playlist.ShuffleMode.valueOf(prefs.getString(PREFKEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return retval;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        // Because the saved value defaults to SEQUENTIAL, these fallbacks are reached only if
        // getPrefs returns null.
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
     * Turning shuffle off only sets the mode; no order is restored here. The service's list is
     * shuffled on its own only when it does not have this list's order, which was just shuffled
     * above.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentList = audioService == null ? null : audioService.getPlaylist();
        if (currentList != null) {
            currentList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list that is this very object, or has the same order, was just
                // shuffled above, so shuffling it again would change the order a second time.
                boolean isSameList = playlist != null && currentList.hasSameOrder(playlist);
                if (!isSameList) {
                    currentList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the accent colour and SHUFFLE keeps the current icon in
     * the tint colour; any other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = tintColor;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Defaults to OFF when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retval = Playlist.RepeatMode.valueOf(prefs.getString(PREFKEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        return retval;
    }

    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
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
     * The service, the local playlist, the indicator and the stored preference all get the new
     * mode, so the choice holds after a restart.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the tint
     * colour, and ALL_TRACKS the repeat icon in the tint colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this playlist before the play intent, so TRACK_INDEX,
                        // the current index or 0 without a playlist, refers to this list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", playlist.getCurrentIndex());
                        } else {
                            intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", 0);
                        }
                        intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio450598");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    prevClick();
                    break;

                case R.id.next:
                    nextClick();
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                    String message = "";
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode is treated
                    // like SHUFFLE and turns it off.
                    switch (shuffleMode) {
                        case SEQUENTIAL:
                            message = getString(R.string.audio_shuffle_is_on);
                            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                            setShuffleMode(shuffleMode, message);
                            break;

                        case SHUFFLE:
                            message = getString(R.string.audio_shuffle_is_off);
                            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                            setShuffleMode(shuffleMode, message);
                            break;

                        default:
                            message = getString(R.string.audio_shuffle_is_off);
                            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                            setShuffleMode(shuffleMode, message);
                            break;
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
                    // naming the new mode.
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, message);
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, message);
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, message);
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    //**********************************************************************************************
    // From MivorioActivity

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio450598_activity_title);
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
     * Uses the shared static checker with the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        // A white swatch background is ignored so the controls keep their layout colour, while the
        // tint is applied in either case.
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    //**********************************************************************************************

    //**********************************************************************************************
    // ItemClickListener implementation:

    @Override
    public void onItemClick(int index) {
        // A negative position, such as -1 for no row, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450598");
    }
    //**********************************************************************************************

    //**********************************************************************************************
    // ContextMenuListener implementation:

    /**
     * Creates the context menu.
     *
     * @param menu     The context menu to create.
     * @param position The position of the item to create a menu for, 0-based.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id encodes the playlist position;
        // onContextItemSelected switches on the group and passes the item id on. The track info
        // entry is added only when the item exists, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //**********************************************************************************************

    //**********************************************************************************************
    // From Activity

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen, the pending request continues only if access
        // was granted and both pending values are set; otherwise it is dropped.
        switch (requestCode) {
            case request_manage_write_settings:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingRequestItem);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestItem = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position that onCreateContextMenu stored, and -1 goes
        // straight to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    checkPermissionAndSetRingtone(itemId);
                    break;

                case 2:
                    checkPermissionAndSetNotification(itemId);
                    break;

                case 3:
                    checkPermissionAndSetAlarm(itemId);
                    break;

                case 4:
                    checkPermissionAndShare(itemId);
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            // showDialog leads to onPrepareDialog, which starts the fetch for
                            // gettingTrackInfo.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    downloadAndPlay(itemId);
                    break;

                case 12:
                    downloadItem(itemId);
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            audioCacheService.cancelDownload(uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450598");
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause, stop and rewind act on the service only when it holds this list
                        // and the item is its current track.
                        if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewind: the playing current track seeks to 0 and its saved cache progress is
                // reset; for any other track only the saved progress is reset, which needs the
                // cache service. The list is redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                            refresh = true;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(itemId);
                                audioCacheService.updateProgress(uri, 0);
                            }
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(itemId);
                            audioCacheService.updateProgress(uri, 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file, directly when the cache service is bound, otherwise
                // through a DELETE start intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view through the setContentView override, so the views
        // looked up below exist only after this call.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio450598_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improves performance slightly by disabling the check to determine if the size has changed.
        recyclerView.setHasFixedSize(true);
        // Set up the layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Track info is being restored when the dialog was showing or a fetch was in progress at
        // save time.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only a launch extra requests auto-play; a plain start-at-zero request begins cleared.
        autoPlayPending = false;

        // While the manager is idle, the playlist source is decided now: an expandable playlist is
        // loaded from its file, otherwise it is built from resource arrays and shown at once.
        // While the manager is busy, its finishing broadcast will deliver the playlist.
        if (!Audio450598_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio450598_track_types, R.array.Audio450598_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // ALWAYS_LOAD replaces the usual one-day max age while track info is being
                // restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DEFAULT_CACHE_AGE :
                        ALWAYS_LOAD);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio450598/playlist_5";

                expander = expander.fromResources(this, R.array.Audio450598_track_files,
                        R.array.Audio450598_track_titles,
                        R.array.Audio450598_track_descriptions,
                        R.array.Audio450598_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the saved flag is
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio450598_track_types, R.array.Audio450598_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio450598_PlaylistManager.isExpanding(this)) {
                // Make sure the progress indicator is shown while expanding.
                showRefreshItem();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // WHITE makes applyToolbarColors take the tint from the toolbar theme until the swatch
        // arrives.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Each dialog is built once per id and reused until removeDialog, so its contents are filled
     * in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the spinner cancels the running task and clears the fetch
                            // state, so its result cannot open a dialog afterwards.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    });
                break;

            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Either closing path clears showingTrackInfo, so saved state does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is forced onto the action bar with its icon; when hidden, it is
        // removed from the inflated menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when a refresh action is needed, and a spin requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running info task is cancelled with interruption, and the service reference is
        // dropped so later code finds no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave retval false, including the shuffle items, are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String statusText = "";
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean retval = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshAdapter returns to it after the
                // expanded list arrives.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio450598");
                retval = true;
                break;

            case R.id.share:
                // Share text prefers the service's title, skipping the placeholder, plus the
                // current item's uri. It falls back to the current playlist item, then to the app's
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = describeItem(playlist.getCurrentItem());
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppInfo.getAppName(this, statusCode));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
                startActivity(sendIntent);
                retval = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    retval = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;

            default:
                break;
        }

        if (!retval) {
            retval = super.onOptionsItemSelected(item);
        }

        return (retval);
    }

    /**
     * The list position and player state are saved whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown. For track info, each of the five sections shows its
     * heading, divider and text only when its text is non-empty; an empty title shows
     * track_has_no_title. For the progress dialog, it starts the fetch that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posting waits until the new text has been laid out, so scrolling
                                // to the saved offset can reach it.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // Live streams fetch stream metadata only for a new uri and otherwise show
                    // empty metadata at once; assets are read by AssetInfoTask from the asset
                    // file, and other items by StreamInfoTask from their uri.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfo = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(
                                    new AudioItemCallback(this, item));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetUri = item.uri;
                                String folder = playlist != null ? playlist.key : null;
                                // Assets sit under a folder named by the playlist key: key
                                // "Audio450598/playlist_5" and uri "a.mp3" open
                                // "Audio450598/playlist_5/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetUri = folder + "/" + assetUri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new ResetDialogRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, an error runnable is posted.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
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
                MenuItem repeatItem = submenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A grant result of 0 is PackageManager.PERMISSION_GRANTED; an empty array means
                // the request was interrupted, and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFor(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFor(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFor(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, the manager's stored status decides: EXPANDED
        // expands again from resources, and SAVED reloads the file with the one-day max age.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio450598_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_CACHE_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the fetch item lets onCreate mark track info as restoring and use ALWAYS_LOAD.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        // The key spelling must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                // The scroll offset is read from the live dialog view, since the field holds only
                // the value from the last reset or restore.
                trackInfoScrollY = scrollview.getScrollY();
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
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
        // serviceBinding stops a second bind before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            String action = "com.mivorio.dev710560.app877001.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns whether the bind started, so a failed bind leaves cacheBound
            // false and is tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls with the service reference currently held; onServiceConnected
        // refreshes them again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio450598_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding also covers a bind still pending, since bindService was already called.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Drop the cached views so they are looked up again.
        titleView = null;
        // Dropping these makes the next lookup find the views again.
        seekBar = null;

        // In case it was still visible.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //**********************************************************************************************

    //**********************************************************************************************
    // Other classes:
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the files on disk. A kept entry counts as downloaded only
     * with its file present; otherwise it is marked not downloaded. A non-kept DOWNLOADED
     * entry is either confirmed or reset to NONE, and always counts as a change.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute, as cacheConnection does; the task reads the activity's
         * playlist and both services through it.
         */
        Audio450598 activity;

        @Override
        protected Boolean doInBackground(Void... voidArgs) {
            Playlist playlist = activity.playlist;
            boolean changes = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The online state is read once for the whole pass and gates downloads of queued
                // items.
                boolean onData = NetworkState.isOnline();

                // Without an audio service, entries are only reconciled with the files on disk.
                if (activity.audioService == null) {
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean isDownloaded = activity.isCachedFilePresent(uri);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setDownloaded(uri, isDownloaded);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = activity.isCachedFilePresent(uri);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setDownloaded(uri, isDownloaded);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // The current item is taken from the service only when it holds this playlist;
                    // otherwise an empty item is compared, so no row counts as playing.
                    boolean playlistsAreSame = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistsAreSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.matches(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean isDownloaded = activity.isCachedFilePresent(uri);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setDownloaded(uri, isDownloaded);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = activity.isCachedFilePresent(uri);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setDownloaded(uri, isDownloaded);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable items that are not live streams start
                                // downloading when online.
                                if (onData && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Stop the state of items that are no longer being played.
                                    if (!playlistsAreSame || !isPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; a stopped service leaves its state as set
                            // above.
                            if (playlistsAreSame && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changes = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(changes);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changes) {
            // Runs on the main thread after the background pass and redraws the list only when
            // some entry changed and the task was not cancelled.
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // list's playback does not move these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                // STATE must be the name of a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(status);
                switch (audioState) {
                    // updateSeekBar also restarts the one-second progress loop for the playing
                    // track.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Preparing:
                        // While preparing, the pause button already shows and position and time
                        // reset to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Stopping clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so the row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while stopped, new text clears a
                // real title instead of replacing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without one changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState audioState = audioService.getState();
                if (audioState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            // If the service already holds this playlist, the activity adopts the service's copy;
            // if the service has no list or an empty one, it gets this one. Pending auto-play then
            // runs and is cleared.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null && currentList.size() != 0) {
                    // Same list: use the service's copy.
                    if (playlist.isSameAs(currentList)) {
                        // From here the activity and the service share one Playlist object, so
                        // index changes made by either are seen by both.
                        playlist = currentList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // For example, a service paused on this same playlist gives canPlay false, so a
                // paused track is not restarted by auto-play.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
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

            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is set before the task starts, because the task reads it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Opens the shared cache file, then calls mergeAndDelete with this activity's own
            // cache file name before reconciling entries.
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio450598_cache.dat");

            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio450598.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            metadataTask = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Playlist manager results: LOADED and EXPANDED replace the playlist and sync it with the
     * service, NOT_LOADED expands from resources, and ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it reflects the old list; a
                // service with no list counts as playing and receives the new one.
                final boolean playlistIsPlaying = audioService == null ? false :
                        (audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newList = Audio450598_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // The current shuffle and repeat modes override any stored in the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // The loaded list is saved back, which also records the modes and index set
                    // above.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // This also updates the play/pause buttons.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState audioState = audioService.getState();
                        if (audioState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale stored list makes the manager rebuild it from resources,
                // which ends in PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playlistIsPlaying = audioService == null ? false :
                        (audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newList = Audio450598_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // There is no save here, because the EXPAND intent already asked the manager
                    // to save after expanding.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even if no playlist came back.
                hideRefreshItem();
            } else if ("com.mivorio.dev710560.app877001.Audio450598.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus = null;
                if (status != null) {
                    // valueOf throws if STATUS is not a PlaylistStatus constant name; only
                    // ERROR_EXPANDING changes the screen.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible; resetBlink stops the
     * timer and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    //**********************************************************************************************
}
