/*
 * Runs a music-player screen that shows one playlist, drives AudioService through start-service
 * intents, and mirrors the service's playback state into a seek bar, time labels, play and pause
 * buttons and shuffle and repeat indicators. The list is either built directly from resource
 * arrays or, when expandable, loaded and expanded by Audio450604_PlaylistManager, whose results
 * come back as local broadcasts handled by PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers the three receivers, and onStop undoes each step, so bindings
 * and broadcasts are active only between those calls. Shuffle and repeat modes persist in
 * SharedPreferences and take precedence over the values held by the playlist or the service. A
 * context menu on each row routes by group id to a track info dialog, a permission chain for
 * setting sounds, sharing, and cache download, delete and playback actions.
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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;

public class Audio450604 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Returned by isToolbarEnabled; the static block sets it to true and, being final, it keeps
     * that value.
     */
    private final static boolean enabled;
    /**
     * Shared by every instance; isParentReachable returns its answer for this activity and the
     * "material" argument.
     */
    private final static MivorioActivity.ParentChecker parentChecker;

    static
    {
        enabled = true;
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Resource id handed to AppInfo.getAppName for the fallback share text; this class leaves it
     * at -1.
     */
    int appNameResId = -1;
    /**
     * Swatch colour received in onToolbarSwatchReady and painted as the background of the music
     * controls; it is set only when the swatch is not -1.
     */
    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;
    /**
     * Copy of the last text passed to setTrackTitle, kept even while the title view is missing. It
     * survives recreation through the saved state, and several handlers compare it with the
     * no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * Sound request in flight: the menu type (1 ringtone, 2 notification, 3 alarm) and the
     * playlist row, carried across the rationale dialog, the write-settings screen and the
     * permission callback. -1 in both means nothing is pending, and the outcome handlers reset
     * them.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private SetRingtoneReceiver ringtoneReceiver;

    private Toast toast = null;
    /**
     * Tint for active controls; inactiveTint is for idle shuffle and repeat indicators. Both start
     * from the same literal and are recomputed by applyToolbarTheme, which onCreate calls at its
     * end.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * Cached lookups of the two buttons, filled lazily; updatePlayPauseButtons shows exactly one
     * of them when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created and registered in onStart, unregistered and nulled in onStop, so the null check in
     * onStart registers it once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Service instance read from the binder in onServiceConnected. It is cleared only in
     * onDestroy; onServiceDisconnected only resets serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection callback runs; serviceBinding is set just before
     * each bindService call so onStart does not bind a second time while a connection is still
     * pending. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Background pass started when the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog to fill its
     * sections and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown by dialog 2. The live-stream path and the file path fill these before
     * showDialog(2), onPrepareDialog reads them, and all of them plus the scroll offset go into
     * and come back from the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Context menu switches. The ringtone, notification and alarm entries start disabled, so
     * onCreateContextMenu leaves them out and onContextItemSelected ignores their groups; share
     * starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareOnToolbar = true;
    /**
     * True while the track info dialog is meant to be up; its OK and cancel handlers clear it.
     * onCreate reads the restored value to choose the age limit of the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Item whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the fetch, cleared when the result arrives or the fetch is
     * cancelled, and saved as a parcelable so a recreated activity knows a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose metadata came back null. isNewHtml returns false for it,
     * so asking again about the same stream opens the dialog at once without another fetch. It is
     * saved with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist resources describe an expandable list. If so the list arrives from
     * Audio450604_PlaylistManager through broadcasts, is saved in onStop and reloaded in
     * onRestart; otherwise onCreate builds it from resources directly.
     */
    private boolean playlistExpandable;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop, like the other two
     * receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, the next refreshPlaylistView or service connection that finds both a playlist and
     * a service starts track 0; onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * List the screen shows. onServiceConnected swaps it for the service's own instance when both
     * describe the same list, so index changes made by the service show up in the adapter.
     */
    private Playlist playlist;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;
    /**
     * Expected to be present after onCreate: several methods call recyclerView.getAdapter()
     * without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, present only while the options menu exists and needRefreshAction holds.
     * startProgressWhenReady records a request for refresh progress made before the menu existed,
     * and onCreateOptionsMenu honours it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item belongs in the menu; it follows playlistExpandable and is carried
     * in the saved state.
     */
    private boolean needRefreshAction;

    private PlaylistCacheMonitor metadataTask;
    /**
     * Connection object for AudioCacheService, created once and reused for each bind and unbind.
     */
    private AudioCacheServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();
    /**
     * Cache service instance set on connection; cacheBound tracks whether onStop has to unbind.
     * The instance itself is not cleared on disconnect.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Seek bar and time labels, found lazily. onStop nulls seekBar, which stops progressUpdater
     * from rescheduling itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view; playTrack and onStop null it so the next setTrackTitle looks it up again.
     */
    private TextView trackTitleView;

    /**
     * Blink phase: the runnable shows the label when true and hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread;
     * showTrackInfo and onPrepareDialog use it to touch dialogs after the current callback
     * returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 if absent. Whichever of
     * refreshPlaylistView and onServiceConnected first runs with both a playlist and a service
     * consumes it and resets it to -1, starting playback only if the service is stopped or paused
     * on another list.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick applies the current phase and flips it, so the label alternates between
        // visible and invisible; stopBlinking stops the timer and forces it visible again.
        public void run() {
            if(currentTimeView != null)
            {
                int visibility;
                if(blinkVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        String s = "Audio".toLowerCase() + "_event";
        return s;
    }

    /**
     * Builds the share text for an item. Title "Radio", album "Tune", no artist and year "1999"
     * give "Radio (Tune, 1999)". A shareable uri is appended after a space. With no title only the
     * uri is used, and a null item gives an empty result.
     */
    private String buildNowPlayingText(AudioItem s)
    {
        String shoutcastText = "";
        if(s != null)
        {
            String stationName = s.title;
            if(stationName != null && stationName.length() > 0)
            {
                String song = s.album;
                String artist = s.artist;
                String genre = s.year;
                boolean hasSong = song != null && song.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // Present parts are joined with ", " inside the parentheses in the order album,
                // artist, year, skipping blanks: title "Radio", no album, artist "Ann", year
                // "1999" gives "Radio (Ann, 1999)".
                if(hasSong || hasArtist || hasGenre)
                {
                    String details = stationName + " (";
                    if(hasSong)
                    {
                        details += song;
                        if(hasArtist)
                            details += ", " + artist;
                        if(hasGenre)
                            details += ", " + genre;
                    } else
                    if(hasArtist)
                    {
                        details += artist;
                        if(hasGenre)
                            details += ", " + genre;
                    } else
                    if(hasGenre)
                        details += genre;
                    stationName = details + ")";
                }
                // Only shareable items get the uri appended; the title is non-empty in this
                // branch, so a space separates the two.
                if(s.isShareable())
                    shoutcastText = (stationName.length() > 0 ? stationName + " " : stationName) + s.uri;
                else
                    shoutcastText = stationName;
            } else
            {
                String url = s.uri;
                if(url != null && url.length() > 0)
                    shoutcastText = s.uri;
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty one stays empty so
        // callers can substitute the app-name text.
        return shoutcastText.length() > 0 ? getString(R.string.listening_to, new Object[] {
            shoutcastText
        }) : "";
    }

    /**
     * Accepts the three stored sound types 1, 2 and 4; any other value, including the menu's alarm
     * code 3, throws IllegalArgumentException, so callers translate 3 to 4 first.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int labelId;
        switch (type) {
            case 1: labelId = R.string.ringtone; break;
            case 2: labelId = R.string.notification_sound; break;
            case 4: labelId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Before API level 23 writing system settings needs no per-app grant from the user, so the
     * check passes; from 23 on Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Records the request, then asks the user to allow changes to system settings. OK opens the
     * system write-settings screen under request code 50, and onActivityResult resumes the flow
     * from the stored fields; the negative button or dismissing the dialog clears them.
     */
    private void requestWriteSettings(int type, int itemPosition)
    {
        pendingRingtoneType = type;
        pendingItemPosition = itemPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri scopes the settings screen to this app's own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingItemPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                }
            });
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which external storage can
     * be read and written.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * PHONE_TYPE_NONE yields false, which hides the ringtone menu entry and blocks type 1 in
     * setRingtoneFromPlaylist. When no TelephonyManager is returned the device counts as having
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    /**
     * Second stage of the sound flow, run once writing settings is allowed. Without
     * WRITE_EXTERNAL_STORAGE it shows the rationale dialog when the system asks for one, or
     * requests the permission directly, and returns with the pending fields kept so
     * onRequestPermissionsResult can finish the job. With the permission it sets the sound at
     * once.
     */
    private void requestRingtoneAccess(int type, int itemPosition)
    {
        pendingRingtoneType = type;
        pendingItemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the menu type (1 to 3), which
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Audio450604.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                    break;

                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRingtoneType = -1;
                            pendingItemPosition = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        // The menu's alarm code 3 is passed on as 4, the value getRingtoneTypeLabel and
        // SetRingtoneService receive for alarms; a type outside 1 to 3 sets nothing.
        switch (type) {
            case 1:
                setRingtoneFromPlaylist(itemPosition, 1);
                break;

            case 2:
                setRingtoneFromPlaylist(itemPosition, 2);
                break;

            case 3:
                setRingtoneFromPlaylist(itemPosition, 4);
                break;
        }
        // Cleared because the request was handled here and no callback is awaited.
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Finishes a live-stream info request. The fetch state is cleared at once, and the dialog work
     * is posted to the handler so it runs on the activity's thread: the progress dialog is
     * removed, the info fields are filled and dialog 2 is shown. A null metadata result also
     * records the uri in lastBadHtml so the same stream is not fetched again.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        currentTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {
                public void run()
                {
                    removeDialog(3);
                    String shoutcastInfo;
                    // Compared by reference with TrackMetadata.empty(), which onPrepareDialog passes
                    // when no fetch was made. That case shows only the item title.
                    if(metadata != null && metadata != TrackMetadata.empty())
                    {
                        // Lines of the info text are joined with the platform line separator.
                        String br = System.getProperty("line.separator");
                        String description = metadata.getSongTitle();
                        // When the metadata carries a current song title it goes under the item
                        // title after a blank line.
                        if(description.length() > 0)
                            trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Any non-zero status counts as online. The text then lists current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, one per
                        // line, with no separator after the bitrate line.
                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        }) + br;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(metadata.peakListeners)
                        }) + br;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(metadata.maxListeners)
                        }) + br;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(metadata.bitrate)
                        });
                    } else
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    // Artist, album and year are blanked for streams so values left from an
                    // earlier file do not show in the dialog.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result starts scrolled to the top; a saved offset is applied only
                    // through the restored state.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if(metadata == null)
                        lastBadHtml = item.uri;
                }
            }
        );
    }

    /**
     * Asks Audio450604_PlaylistManager to load the saved playlist file, with maxAgeMillis as the
     * maximum age extra. The answer comes back as a broadcast to PlaylistManagerReceiver, where
     * PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.action.LOAD", null, this, Audio450604_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450604_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * False for null and for the uri remembered in lastBadHtml, true for anything else.
     */
    private boolean isNewHtml(String html)
    {
        boolean result;
        if(html != null && !html.equals(lastBadHtml))
            result = true;
        else
            result = false;
        return result;
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service gives for it exists on disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reads REPEAT_MODE with OFF as default, so the result is null only when getPrefs returns
     * null. A stored string that is not a RepeatMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        return shuffleMode;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position uses
     * getPreferences, a separate file.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", MODE_PRIVATE);
        return sharedPrefs;
    }

    /**
     * Stored preference first, then the playlist, then the service, then OFF. The later sources
     * are reached only if getPrefs returns null, because a preferences object yields a mode or
     * throws.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.RepeatMode prefsRepeatMode = loadRepeatMode();
        if(prefsRepeatMode != null)
            repeatMode = prefsRepeatMode;
        else
        if(playlist != null)
            repeatMode = playlist.repeatMode;
        else
        if(audioService != null)
            repeatMode = audioService.getRepeatMode();
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode prefsShuffleMode = loadShuffleMode();
        if(prefsShuffleMode != null)
            shuffleMode = prefsShuffleMode;
        else
        if(playlist != null)
            shuffleMode = playlist.shuffleMode;
        else
        if(audioService != null)
            shuffleMode = audioService.getShuffleMode();
        return shuffleMode;
    }

    /**
     * Starts a rebuild of the list from its resource arrays. The expander's key, modes and owner
     * are published through the manager's static setter before the service starts, and the four
     * resource array ids plus the file name travel as extras with a request to save afterwards.
     * The refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio450604_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio450604/playlist_8";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio450604_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450604_track_files);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450604_track_titles);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450604_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450604_track_types);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450604_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current track when a playlist
     * exists. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully shown, which
     * is stored as 0. commit writes synchronously, so the values are on disk before the caller
     * continues.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                android.content.SharedPreferences.Editor ed = prefs.edit();
                if(ed != null)
                {
                    ed.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found yet, so the saved state still
     * carries the text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * True only when both objects exist and the service holds the same list as this screen; the
     * seek bar, play and pause buttons, prev and next, and the service broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result;
        if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            result = true;
        else
            result = false;
        return result;
    }

    /**
     * Rebuilds the player area from the service. The seek bar is enabled only while the service
     * plays this screen's list; then, once prepared, its maximum becomes the duration, progress,
     * times and title are filled, and progressUpdater is scheduled while playing. Otherwise the
     * controls are reset to the idle look and the rows are redrawn.
     */
    private void updatePlaybackState()
    {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    int maxPosition = audioService.getDuration();
                    seekBar.setMax(maxPosition);
                    // The title is replaced only when nothing real is shown yet, so a text set by
                    // a broadcast is not overwritten.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    String currentTimeText;
                    // -1 means the service has no position, shown as 0:00.
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int totalTimeMs = audioService.getDuration();
                    String totalTimeText = totalTimeMs != -1 ? TimeFormatter.format(totalTimeMs) : "0:00";
                    setTotalTime(totalTimeText);
                    // Further one-second updates come from progressUpdater, which reposts itself
                    // while the service plays.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user act here; progress set by code also fires this
                        // callback and is not sent back to the service. The label follows the
                        // thumb in any case, but the seek itself is sent only when the service
                        // plays this list.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            String currentTimeText = TimeFormatter.format(progress);
                            setCurrentTime(currentTimeText);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so they reflect the idle state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if(listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current list through the manager's static setter before the SAVE request,
     * which carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.action.SAVE", null, this, Audio450604_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450604_playlist.json");
        Audio450604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded list to the service while keeping the track that is playing. When the
     * service's list differs from this screen's, it continues only if the service's list describes
     * the same list as newPlaylist; the current index is then carried over, or recovered by
     * looking the playing item up in the new list by item and then by uri. The player state is
     * copied and the list installed with a start position of 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist sourceList = audioService.getPlaylist();
            if(sourceList != null)
            {
                Playlist.checkIntegrity();
                if(!sourceList.matches(playlist))
                {
                    if(!sourceList.isSameAs(newPlaylist))
                        return;
                    int currentTrackPosition = sourceList.getCurrentIndex();
                    // The service list's index is trusted only if the item there is the one the
                    // service is playing. Example: the old list says index 2 but the service plays
                    // the item now at index 5 of newPlaylist, so indexOf gives 5 and that becomes
                    // current.
                    if(currentTrackPosition == -1 || !AudioItem.areSame(sourceList.getItem(currentTrackPosition), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if(playingItem != null)
                        {
                            currentTrackPosition = newPlaylist.indexOf(playingItem);
                            if(currentTrackPosition == -1)
                                currentTrackPosition = newPlaylist.indexOfUri(playingItem.uri);
                        } else
                        {
                            currentTrackPosition = -1;
                        }
                    }
                    // An index that stays -1 or falls outside the new list leaves the new list's
                    // own current index unchanged.
                    if(newPlaylist.isValidIndex(currentTrackPosition))
                        newPlaylist.setCurrentIndex(currentTrackPosition);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both indicators from the resolved modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL resets the icon with the inactive tint, SHUFFLE keeps the drawable and takes the
     * active tint, and any other value resets the icon with the inactive tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null)
        {
            int color = activeTint;
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;
                case SHUFFLE: 
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS uses the plain icon; both repeating modes end with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null)
        {
            int color = activeTint;
            switch(repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling on SHUFFLE, then
     * stores it under PLAYLIST_MODE so getShuffleMode reports it from then on. The toast appears
     * only for non-empty text: the menu passes null and the indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = null;
        if(audioService != null)
            serviceList = audioService.getPlaylist();
        if(serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The comparison runs after this screen's list has been shuffled; when the service
                // list already has that order it is not shuffled again.
                boolean needToShuffle = true;
                if(playlist != null && serviceList.hasSameOrder(playlist))
                    needToShuffle = false;
                if(needToShuffle)
                    serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor ed = prefs.edit();
            if(ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the mode on the service and the list, redraws the indicator, stores REPEAT_MODE and
     * toasts non-empty text, mirroring setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor ed = prefs.edit();
            if(ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One Toast object is created lazily and reused for each message by replacing its text.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Does nothing until the time label has been found; forcing VISIBLE keeps the label readable
     * when blinking stops in its hidden phase.
     */
    private void stopBlinking()
    {
        if(blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if(blinkController != null)
            blinkController.start();
    }

    /**
     * Checks run in order: external storage mounted, playlist present, row valid, item not a live
     * stream, and for type 1 a telephony radio; each failure shows a long toast. On success
     * SetRingtoneService gets the item, the playlist key as folder and the type, and its outcome
     * comes back as one of the two SetRingtoneService broadcasts registered in onStart.
     */
    private void setRingtoneFromPlaylist(int itemPosition, int type)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(itemPosition))
                    item = playlist.getItem(itemPosition);
                if(item != null)
                {
                    if(item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeLabel(type)
                        }), Toast.LENGTH_LONG).show();
                    else
                    if(!hasTelephony() && type == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
                        intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeLabel(type)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the label once and reuses it.
     */
    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * The pause button shows only while the service is playing this screen's list; in every other
     * case play shows, so exactly one is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = false;
        if(isPlaying && isPlayingCurrentPlaylist())
            showPause = true;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Plays a row through the service. The row becomes current, the item is read from the adapter
     * as an existence check, and the whole list goes to the service with autoplay off before a
     * play intent carries the index. If the service is not bound yet the same intent also binds it
     * and onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so the next setTrackTitle looks up the view again.
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else
            {
                updatePlaybackState();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String messageText,
        android.content.DialogInterface.OnClickListener listener,
        android.content.DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * If the menu already exists its refresh item expands into the progress view; otherwise the
     * request is remembered and onCreateOptionsMenu expands it once the item exists.
     */
    private void showRefreshAction()
    {
        boolean startProgress = true;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the progress view and drops any remembered request, so a later menu creation does
     * not show it.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    protected boolean isToolbarEnabled()
    {
        return enabled;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A swatch of -1 leaves the control bar background untouched; the theme colour is applied in
     * either case, where -1 again means derive it from the theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
        LinearLayout controlLayout;
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(themeColor);
    }

    /**
     * Sets activeTint from the colour, or from the text colour of the toolbar theme when the
     * colour is -1, and derives inactiveTint as the theme's secondary colour for that tint,
     * falling back to activeTint without a theme. Player buttons and labels get the active tint
     * and the shuffle and repeat indicators the inactive one, until updateModeIndicators recolours
     * the indicators for the actual modes.
     */
    private void applyToolbarTheme(int color)
    {
        int typedValueIndex;
        if(color == -1)
        {
            // When the toolbar_theme attribute is missing (id 0), activeTint keeps its previous
            // value.
            typedValueIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(typedValueIndex != 0)
            {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, typedValueIndex));
            }
        } else
        {
            activeTint = color;
        }
        inactiveTint = activeTint;
        typedValueIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(typedValueIndex != 0)
        {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, typedValueIndex), activeTint);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(activeTint);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(activeTint);
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(activeTint);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio450604_activity_title);
    }

    /**
     * Builds the screen: inflates the control bar, wires click handlers, restores dialog and
     * refresh state, reads the autoplay extra, then either starts or waits for the playlist
     * manager or builds the list from resources. Binding the services and registering receivers is
     * left to onStart.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ViewStub stub;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio450604_activity_title);
        stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id its own root declares.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if(inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Each control shares this activity as click listener; onClick switches on the view id.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        if(savedInstanceState != null)
        {
            // A restored info dialog, or a fetch that was still running, both count as restoring,
            // which makes onCreate ask the manager for age 0 instead of 86400000 ms.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 when the extra is absent, meaning no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding no second request starts; its broadcast
        // will deliver the list.
        boolean isExpanding = Audio450604_PlaylistManager.isLoadingOrExpanding(this);
        if(!isExpanding)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio450604_track_types, R.array.Audio450604_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh screen asks for a list at most 86400000 ms (24 hours) old; a screen
                // restoring the info dialog asks with age 0.
                boolean reloadRequired = !showingTrackInfo && !restoringTrackInfo;
                long maxAgeMillis;
                if(reloadRequired)
                    maxAgeMillis = 86400000L;
                else
                    maxAgeMillis = 0L;
                startPlaylistLoad(maxAgeMillis);
            } else
            {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio450604/playlist_8";
                expander = expander.fromResources(this, R.array.Audio450604_track_files, R.array.Audio450604_track_titles,
                    R.array.Audio450604_track_descriptions, R.array.Audio450604_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else
        {
            // On a fresh start the flags are computed here; after recreation they came from the
            // saved state.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio450604_track_types, R.array.Audio450604_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress is shown only for an expansion; a plain load runs without it.
            if(Audio450604_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 makes applyToolbarTheme take the tint from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Installs or updates the adapter, restores the scroll position, then handles pending autoplay
     * once both a playlist and a service exist. A pending row index plays only if the service is
     * stopped, or paused on a different list (&& binds before ||), and is cleared either way.
     * Example: paused on this same list, so nothing restarts and resuming is left to the user.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio450604));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Without autoplay work the method ends here, leaving autoPlayPending untouched.
                if(!autoPlayPending)
                    return;
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Connection for AudioService; the binder carries a reference from which the service instance
     * is read.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service, refreshes the player UI and resumes blinking if paused on this list,
        // then reconciles lists: a missing or empty service list receives this screen's list, and
        // a service list describing the same playlist replaces this screen's copy so both share
        // one instance. Autoplay requests follow the same stopped-or-paused-on-another-list rule
        // as refreshPlaylistView, and the mode indicators are redrawn.
        public void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackState();
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if(playlist != null && audioService != null)
            {
                Playlist sourceList = audioService.getPlaylist();
                if(sourceList == null || sourceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else
                {
                    if(playlist.isSameAs(sourceList))
                    {
                        playlist = sourceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(sourceList);
                    }
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if(autoPlayTrack >= 0)
                {
                    if(canPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if(autoPlayPending)
                {
                    if(canPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is reset; audioService keeps pointing at the old instance.
        public void onServiceDisconnected(ComponentName componentname)
        {
            serviceBound = false;
        }
    };

    /**
     * Binds the shared audio cache and merges this screen's own cache file into it.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {

        /**
         * Opens the common cache file, folds in and deletes the per-screen file, then starts the
         * sync pass last, once the cache is open.
         */
        public void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio450604_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio450604.this;
            cacheSyncTask.execute();
        }

        /**
         * Resets cacheBound so onStop skips the unbind; audioCacheService itself is not cleared.
         */
        public void onServiceDisconnected(ComponentName componentname)
        {
            cacheBound = false;
            metadataTask = null;
        }
    }

    /**
     * Per-second progress tick started by updatePlaybackState. It stops rescheduling once the
     * service stops playing or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run()
        {
            if(audioService != null && seekBar != null)
            {
                int currentPosition = audioService.getPosition();
                if(currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    String currentTimeText = TimeFormatter.format(currentPosition);
                    setCurrentTime(currentTimeText);
                } else
                {
                    seekBar.setProgress(currentPosition);
                    String currentTimeText = "0:00";
                    setCurrentTime(currentTimeText);
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the player UI, ignoring all of them while the service
     * plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) {
                return;
            } else if("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlaybackState constant name; valueOf throws for any
                // other string and for null.
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked after a stop unless it already shows the no_track
                        // text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // During preparation the pause button is shown and blinking stops, as for
                        // playing.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlaybackState reads duration and position now that the track is
                        // prepared and schedules the progress ticks.
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their state follows the service.
                RecyclerView.Adapter adapter = Audio450604.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a real text that arrives while
                // the service is stopped and a title is already shown blanks the title instead.
                if(trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager's outcomes: a loaded or expanded list replaces this screen's list,
     * takes the stored modes and is handed to the service; a missing saved list triggers an
     * expand; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: true when a service exists
                // whose list is null or describes the same list as this screen's.
                boolean playlistRepaired = true;
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistRepaired = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio450604_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is saved again at once; an expanded list is not saved here
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    // A service that held nothing or the old version of this list gets the new
                    // list directly, starting from position 0.
                    if(playlistRepaired) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Redraws the player and restarts blinking if the service is paused on this
                    // list.
                    updatePlaybackState();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistRepaired = true;
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistRepaired = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio450604_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if(playlistRepaired) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI; other statuses are ignored. A status extra
                // that is not a PlaylistStatus name makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps the refresh
     * item only when the list can be refreshed; a progress request made before the menu existed is
     * replayed here.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareOnToolbar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if(item != null)
                {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the radio items that match the current modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks "on", and any repeat mode other than ALL_TRACKS and
     * ONE_TRACK checks "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuOption = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuOption != null)
        {
            SubMenu subMenu = shuffleMenuOption.getSubMenu();
            if(subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = shuffleMode != Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatMenuOption = menu.findItem(R.id.repeat_mode);
        if(repeatMenuOption != null)
        {
            SubMenu subMenu = repeatMenuOption.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ALL_TRACKS: 
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK: 
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * result false hands the item on to the superclass. The shuffle items are applied here and
     * still passed on; repeat items are applied only when a playlist exists and are passed on
     * otherwise.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            default:
                result = false;
                break;

            // Saves the scroll position, then rebuilds the list; the analytics event records the
            // refresh.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio450604");
                break;

            case R.id.shuffle_mode_on:
                String shuffleModeStartedText = null;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, shuffleModeStartedText);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                String shuffleModeStopedText = null;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, shuffleModeStopedText);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    String repeatModeStopText = null;
                    setRepeatMode(Playlist.RepeatMode.OFF, repeatModeStopText);
                } else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    String repeatModeAllText = null;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatModeAllText);
                } else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    String repeatModeSingleText = null;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatModeSingleText);
                } else
                {
                    result = false;
                }
                break;

            // Stop is sent only when the service is bound.
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Prefers the service's now-playing text with the shareable uri appended; without a
            // prepared service the text is built from this list's current item. Example: text
            // "Song" and uri "u" give the listening_to text for "Song" followed by " u". When both
            // sources are empty the app name is shared instead.
            case R.id.share:
                String shareText = "";
                if(audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, new Object[] {
                            trackTitle
                        });
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareable())
                    {
                        if(shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else
                if(playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to, new Object[] {
                        AppInfo.getAppName(this, appNameResId)
                    });
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
        }
        if(!result)
            result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * The item id is the playlist position set in onCreateContextMenu, and the group id picks
     * the action, so both sides must use the same group numbers. An id of -1 is no position and
     * goes to super.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Group 6 only stores the item and shows the progress dialog; onPrepareDialog(3) starts
        // the actual fetch.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if(selectedItem != null)
                {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logPlay = false;
        switch(groupId)
        {
            // Groups 1 to 3 share one flow: the settings permission first if missing, then storage
            // permission, then SetRingtoneService. Each does nothing unless its enable flag is
            // set.
            case 1:
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                        requestRingtoneAccess(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                break;

            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                        requestRingtoneAccess(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                break;

            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                        requestRingtoneAccess(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                break;

            // Shares one row's text, falling back to the app-name text, or toasts when the row or
            // the playlist is missing.
            case 4:
                if(shareEnabled)
                {
                    Intent shareIntent = null;
                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if(selectedItem != null)
                        {
                            String shareText = buildNowPlayingText(selectedItem);
                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to, new Object[] {
                                    AppInfo.getAppName(this, appNameResId)
                                });
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Downloads a file row and plays it afterwards. The play PendingIntent carries the
            // row, playlist id, manager prefix, title and a nested PendingIntent that reloads the
            // playlist file. Each PendingIntent gets its own request code from IdGenerator because
            // PendingIntents differing only in extras count as the same one and would keep the
            // first extras.
            case 11:
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX", Audio450604_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", title);
                        Intent loadIntent = Audio450604_PlaylistManager.createLoadIntent(this, "Audio450604_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null)
                        {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent starts it with the same play PendingIntent as the autoplay
                            // target.
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without playing, through the bound service or a DOWNLOAD intent with
            // autoplay off; live streams and non-downloadable rows are skipped.
            case 12:
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if(audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                        {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the request is ignored.
            case 13:
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;

            // Both groups play the row.
            case 14:
            case 15:
                playTrack(itemId);
                logPlay = true;
                break;

            // Pause here and stop in the next case act only on the row that is current in the list
            // the service is playing.
            case 16:
                if(audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if(audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restart: for the playing row the service seeks to 0; for any row the cache's saved
            // progress for its uri is reset to 0 when the cache is bound, and the rows are redrawn
            // if anything changed.
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else
                    if(audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if(listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file through the bound service or, when unbound, through a DELETE
            // intent to the cache service.
            case 19:
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null)
                    {
                        if(audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else
                        {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass without logging.
            default:
                return super.onContextItemSelected(item);
        }
        // Only playback starts are logged.
        if(logPlay)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio450604");
        }
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. The grant is
     * read from canWriteSettings rather than resultCode; when granted the stored request resumes,
     * otherwise it is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRingtoneType != -1 && pendingItemPosition != -1)
                    requestRingtoneAccess(pendingRingtoneType, pendingItemPosition);
            } else
            {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the menu types used by requestRingtoneAccess, and alarm code 3 maps
     * to type 4. A denial, or an empty result array as delivered when the request is interrupted,
     * sets nothing. The pending fields are cleared after every code, including ones passed to the
     * superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromPlaylist(pendingItemPosition, 1);
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromPlaylist(pendingItemPosition, 2);
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromPlaylist(pendingItemPosition, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Applies only to expandable lists. An EXPANDED status triggers a fresh expand, a SAVED status
     * reloads the file with the 86400000 ms age limit, and other statuses do nothing.
     */
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio450604_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    protected void onUserLeaveHint()
    {
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the player type, binds AudioService with a START intent unless bound or binding, binds
     * the cache service, registers the three local receivers and refreshes the player UI; onStop
     * reverses each step.
     */
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450604.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlaybackState();
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel cancels the running fetch. Dialog
     * 2 wraps the inflated track info view, kept in trackInfoView for onPrepareDialog, and its OK
     * and cancel both clear showingTrackInfo.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog retValue;
        switch(id)
        {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                retValue = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg)
                    {
                        if(currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            // removeDialog drops the managed instance, so the next showDialog(3)
                            // creates a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retValue = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                retValue = super.onCreateDialog(id);
                break;
        }
        return retValue;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills each section from the
     * trackInfo fields; for dialog 3 it starts the fetch for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                {
                    // An empty title falls back to track_has_no_title.
                    String description = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(description);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when the field has
                // text and set to GONE together otherwise, so an empty section takes no space.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the new text has
                        // been laid out, since scrolling earlier would have no content height to
                        // scroll through.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                                
                            });
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            AudioItem item = pendingItem;
            // With no item the dialog is removed in a posted runnable, after onPrepareDialog has
            // returned.
            if(item == null)
            {
                if(handler != null)
                    handler.post(new Runnable() {
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
            } else
            if(item.type.isLiveStream())
            {
                // Live streams fetch metadata only when the uri differs from lastBadHtml.
                // Otherwise the dialog is filled at once from TrackMetadata.empty().
                if(isNewHtml(item.uri))
                {
                    pendingItem = item;
                    MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
                        public void onMetadataLoaded(TrackMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };
                    MetadataFetchTask task = new MetadataFetchTask(callback);
                    currentTask = task;
                    String uri = item.uri;
                    task.execute(new String[] {
                            uri
                    });
                } else
                {
                    showTrackInfo(item, TrackMetadata.empty());
                }
            } else
            {
                pendingItem = item;
                // File rows share one listener between the asset task and the stream task.
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    public void onTrackInfoReady(String title, String album, String artist, String year)
                    {
                        // The file's artist, album and year go under the item's own title.
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset rows open a file descriptor from the app's assets, prefixing the uri with
                // the playlist key when it is non-empty. Example: key "Audio450604/playlist_8" and
                // uri "a.mp3" open "Audio450604/playlist_8/a.mp3".
                if(item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try
                    {
                        String uri = item.uri;
                        String audioFolder = playlist != null ? playlist.key : null;
                        if(audioFolder != null && !"".equals(audioFolder))
                            uri = audioFolder + "/" + uri;
                        task.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(uri)
                        });
                    }
                    catch(IOException e)
                    {
                        // A missing asset ends the request: the fetch state is cleared and the
                        // progress dialog removed after this call returns.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                    }
                } else
                {
                    // Other rows are read from their uri by StreamInfoTask.
                    StreamInfoTask task = new StreamInfoTask(callback);
                    currentTask = task;
                    String uri = item.uri;
                    task.execute(new String[] {
                            uri
                    });
                }
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is still saving or expanding, cancels the sync
     * pass, unbinds both services, unregisters the receivers and drops view references; nulling
     * seekBar ends the progress ticks.
     */
    public void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio450604_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding also leads to an unbind because bindService has already registered the
        // connection even if onServiceConnected has not run.
        if(serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops the blink timer before
     * the activity goes away.
     */
    public void onDestroy()
    {
        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        if(blinkController != null)
            blinkController.stop();
        super.onDestroy();
    }

    /**
     * The scroll offset is read from the live dialog view at save time; the other fields are
     * stored as they are.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if(v != null)
            {
                trackInfoScrollY = v.getScrollY();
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

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll position, player state and current track each time the screen leaves the
     * foreground.
     */
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    public void onResume()
    {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Player controls. Play installs this list on the service and plays its current row (0 without
     * a list). Prev and next go through the service while it plays this list, and otherwise only
     * move this list's current row and redraw. The shuffle button toggles and the repeat button
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each with a toast.
     */
    public void onClick(View v)
    {
        if(v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio450604");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // isPlayingCurrentPlaylist is true only when audioService is set, so the
                    // service is reached here through a non-null reference.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        String shuffleText = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(shuffleMode, shuffleText);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        String shuffleText = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(shuffleMode, shuffleText);
                    }
                    break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            String repeatSingleModeText = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, repeatSingleModeText);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            String repeatAllModeText = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, repeatAllModeText);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            String repeatModeoffText = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, repeatModeoffText);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Ignores negative positions; any other row is played and a play event is logged.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if(trackIndex < 0)
            return;
        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450604");
    }

    /**
     * Builds the row menu: the item id is the row position and the group id selects the action,
     * matching onContextItemSelected. The info entry needs an item at the row, the ringtone entry
     * also needs telephony, and the others follow their enable flags.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the pass reaches the playlist and both services through it.
         */
        Audio450604 activity;

        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = this.activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every row with a cache entry. A downloaded flag is cleared when the file is gone,
         * and a DOWNLOADED state without the flag becomes the flag when the file exists or NONE
         * when it does not. With the audio service bound it also downloads QUEUED rows while
         * NetworkState.isOnline() is true, marks PLAYING or STREAMING rows other than the current
         * one as STOPPED, and gives the current row STREAMING, PLAYING or PAUSED from the service.
         * The result tells whether anything changed.
         */
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = this.activity.playlist;
            boolean contentChanged = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean isMetered = NetworkState.isOnline();
                if (this.activity.audioService != null) {
                    boolean currentList = playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is what each row is
                    // compared against as the current item.
                    AudioItem currentTrack = currentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop tests isCancelled before each row, so onStop's cancel ends the pass
                    // between rows.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentTrackMatch = audioItem.matches(currentTrack);
                            if (this.activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A downloaded entry keeps its flag only while its cache file
                                    // exists. Otherwise the flag is cleared
                                    // and the list is marked changed.
                                    if (!this.activity.isCachedFilePresent(url)) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        contentChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFilePresent(url)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    contentChanged = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued downloads resume only while NetworkState.isOnline()
                                // returns true, and only for downloadable rows that are not live
                                // streams.
                                if (isMetered && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!currentList || !currentTrackMatch)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    contentChanged = true;
                                }
                            }
                            // The row the service is on takes its status from the live player; a
                            // player that is neither playing nor paused leaves that status as it
                            // is.
                            if (currentList && currentTrackMatch) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    contentChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    contentChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is reconciled; continue skips
                    // rows that need nothing, so they do not mark the list changed.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (this.activity.isCachedFilePresent(url)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.isCachedFilePresent(url)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                contentChanged = true;
                            }
                        }
                    }
                }
            }
            return contentChanged;
        }
    }
}
