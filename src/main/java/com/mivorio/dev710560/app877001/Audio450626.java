/*
 * Runs a track-list screen with music controls: a RecyclerView shows a Playlist, the buttons drive
 * a bound AudioService, and a bound AudioCacheService tracks downloaded copies of tracks. The
 * playlist comes either from string-array resources built in memory, or from
 * Audio450626_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers the receivers, and onStop undoes all of it; the fields playlist, audioService and
 * cacheService are shared by every path, and isPlayingThisPlaylist gates most of the UI updates.
 * Track details go through managed dialog 3, which fetches them, and then dialog 2, which shows
 * them. Setting a track as a system sound passes through a write-settings check, then a storage
 * permission check, before SetRingtoneService is started.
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
 * Receives control-button clicks through View.OnClickListener, and row taps and row context-menu
 * creation through the two PlaylistAdapter callbacks. The adapter is given this activity for those
 * roles in refreshAdapter.
 */
public class Audio450626 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Sound types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    /**
     * The permission and context-menu request codes 1, 2 and 3 are mapped onto these types in
     * setAsSoundWithPermission and onRequestPermissionsResult, with 3 becoming TYPE_ALARM (4).
     * Passing a request code straight to getSoundTypeName would therefore throw for alarms, so the
     * two number sets must stay apart.
     */
    private static final int TYPE_ALARM = 4;

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Passed to AppInfo.getAppName when share text falls back to the app name. It stays at the -1
     * set in the constructor unless something else assigns it.
     */
    int defaultIcon;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The last text handed to setTrackTitle, kept even when the title view could not be found.
     * Several handlers compare it with the no_track string to decide whether a title may be
     * replaced or blanked. onSaveInstanceState saves it, and onCreate restores it.
     */
    private String statusText;
    private int swatchColor;
    /**
     * Colours are assigned by applyThemeColors. Until that runs they keep the constructor's
     * initial value; accentColor tints the main controls and tintColor tints the mode indicators
     * when the mode is inactive.
     */
    private int accentColor;
    private int tintColor;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that is still in progress is also released.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is used at most once, by refreshAdapter or onServiceConnected, whichever first sees both
     * a playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Checked after autoPlayTrack. When set, track 0 is started once the playlist and the service
     * are both available, provided the service is stopped or is paused on another list.
     */
    private boolean startPlaybackPending;
    private int rotation;
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefresh;
    private Playlist playlist;
    private PlaylistCacheMonitor playlistTask;
    /**
     * True when the playlist is built by the manager service from resources, instead of directly
     * in memory. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Records that showRefreshAction was called before the options menu existed, so
     * onCreateOptionsMenu can expand the refresh action later.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;
    /**
     * True while dialog 2 is meant to be visible. onPrepareDialog fills the dialog only when this
     * is set; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details dialog 3 is fetching. It stays set while a fetch runs so that
     * onSaveInstanceState can store it as a parcelable. Completion, cancellation and onDestroy
     * clear it.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * These strings make up the content of dialog 2. They are filled by showTrackInfo or by the
     * TrackInfoTask callback, and are carried across recreation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * URI of the last live stream whose status query returned no metadata. When a request is made
     * again for the same URI, onPrepareDialog skips the network query and shows the empty result
     * directly. The field is volatile because it is read and written from callbacks that may run
     * on other threads.
     */
    volatile String lastBadHtml;
    /**
     * These flags gate the matching context-menu entries and their handlers. The constructor turns
     * ringtone, notification and alarm off and turns both share options on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;

    /**
     * Created in the constructor, so it posts to the thread that built the activity. Background
     * callbacks use it to move dialog and field updates onto that thread.
     */
    private final Handler handler;
    private PlayerType preferredMode;
    /**
     * Carry a set-as-sound request across the permission dialogs, the system settings screen and
     * the result callbacks. A value of -1 in either field means no request is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast is reused for every message, so a new message replaces the text of the one already
     * on screen instead of queueing behind it.
     */
    private Toast toast;

    /**
     * blinkVisible is the visibility that the blink timer applies on its next tick. The timer is
     * started for paused playback and stopped in every other state.
     */
    private boolean blinkVisible;
    private BlinkTimer blinker;

    /**
     * Points the local playlist at the chosen row, hands the playlist to the service, and starts
     * the service's play action with that index. If the adapter has no item at that position or
     * the service is not connected, only the playlist cursor moves. If the service was not yet
     * bound, a bind is issued, and onServiceConnected later refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item is looked up through the adapter, not the playlist, so the index has to be
        // valid for the list the adapter is currently showing.
        final PlaylistAdapter adapterView = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem item = adapterView != null ? (AudioItem) adapterView.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Together with setAutoPlay(false), this starts the selected track from its
            // beginning instead of a stored position.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The intent targets the running service's concrete class and its own play action, and
            // carries the track index for the service to read.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi pass its title check, so the next
            // refresh writes the service's now-playing text even if a different title was showing.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone request has a cellular
     * radio behind it. Each failed check ends with a long toast. When all pass, SetRingtoneService
     * is started with the item, the playlist key and the sound type, and its outcome is broadcast
     * to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Audio450626.isStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An invalid index leaves audioItem null, so the request ends in the
                // could-not-get-item toast further down instead of being sent to the service.
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone radio. Notification and alarm sounds are
                // allowed on devices where hasCellularRadio returns false.
                if (!hasCellularRadio() && ringtoneType == TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
                intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps a sound type to its localized name for the error toasts. Only the three TYPE_ constants
     * are accepted; any other value, such as the request code 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) { // Localized
        int resId;
        switch (soundType) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    /**
     * Records the request so it survives the asynchronous permission flow. Without
     * WRITE_EXTERNAL_STORAGE, it shows a rationale dialog when Android asks for one, or requests
     * the permission directly; the answer comes back in onRequestPermissionsResult with the same
     * request code, and that method finishes the job. With the permission already granted, it maps
     * request code 1, 2 or 3 to its sound type, calls setAsSound, and clears the pending fields.
     */
    private void setAsSoundWithPermission(int requestId, int trackIndex) {
        pendingRequestCode = requestId;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field still holds requestId at this point, so the
                                        // system result arrives under the same code that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio450626.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        // Both the negative button and cancelling the dialog drop
                                        // the pending request, so a later settings result cannot
                                        // resume it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
            return;
        }

        // For example, requestId 2 becomes TYPE_NOTIFICATION. Any code outside 1 to 3 does nothing
        // here apart from clearing the pending fields.
        switch (requestId) {
            case 1:
                setAsSound(trackIndex, TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the receiver reacts to the latter by expanding the playlist from resources again.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.action.LOAD", null, this, Audio450626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450626_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns a stream status result into dialog 2. The task and pending item are cleared at once,
     * and the dialog work is posted to the handler because this may be called from the fetch
     * task's callback. If the metadata is null or the empty() object, only the item title and
     * description are shown. Otherwise the title gains two line breaks and the song title, and the
     * body lists online status, listeners, peak, maximum and bitrate on separate lines.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Removing dialog 3 instead of dismissing it makes the next
                            // showDialog(3) call onCreateDialog again, which gives the next
                            // request a fresh progress dialog.
                            removeDialog(3);

                            final String trackInfoBody;
                            if (metadata == null || metadata == TrackMetadata.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoBody = "";
                            } else {
                                final String newline = System.getProperty("line.separator");
                                if (metadata.getSongTitle().length() > 0)
                                    trackInfoTitle = item.title + newline +
                                            newline + metadata.getSongTitle();
                                else
                                    trackInfoTitle = item.title;

                                trackInfoBody =
                                        getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newline +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                            }

                            // Artist, album and year are blanked for streams, so onPrepareDialog
                            // hides those rows, and the dialog opens scrolled to the top.
                            trackInfoShoutcast = trackInfoBody;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                            // Remembering a URI that gave no metadata lets onPrepareDialog skip
                            // the query the next time the same stream is asked about.
                            if ((metadata == null || metadata == TrackMetadata.empty()) && isNewBadHtml(item.uri))
                                lastBadHtml = item.uri;
                        }
                    }
            );
        }
    }

    /**
     * Returns true only for a non-null URL that differs from the one recorded last. A null URL
     * returns false, so a live stream with no URI never triggers a query.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty name. The file path comes from the cache service
     * and is checked on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null or empty text is ignored. The Toast is created once with empty text and then only has
     * its text replaced.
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
     * Sequential mode resets the shuffle drawable and uses tintColor. Shuffle mode keeps the
     * current drawable and switches to accentColor. Any other mode falls back to the plain
     * drawable in tintColor and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, which may be
     * separate objects. Shuffle is applied to the service's list only when its order differs from
     * the local list. That way, when both fields hold the same object, it is not reshuffled right
     * after the local shuffle. The mode is then shown on the icon, stored under PLAYLIST_MODE, and
     * announced in a toast when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist thisPlaylist = (audioService != null? audioService.getPlaylist() : null);
        if (thisPlaylist != null) {
            thisPlaylist.shuffleMode = mode;
            // With no local playlist, hasSameOrder cannot be asked, so the service's list is
            // always reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null? !thisPlaylist.hasSameOrder(playlist) : true))
                thisPlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editThisSettings = settings.edit();
            if (editThisSettings != null) {
                editThisSettings.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away on
                // the next click.
                editThisSettings.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The stored preference wins over both playlists. Because getSavedShuffleMode defaults to
     * SEQUENTIAL when the key is missing, the playlist and service fallbacks are used only when
     * getSettingsPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null)
            mode = (playlist != null? playlist.shuffleMode : (audioService != null? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        return mode;
    }

    /**
     * Off shows the plain repeat icon in tintColor. One-track shows the repeat-one icon in
     * accentColor. All-tracks shows the plain icon in accentColor. Any other mode falls back to
     * the plain icon in tintColor and returns before the shared filter call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist when each exists, updates the
     * indicator, stores the mode's name under REPEAT_MODE, and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editThisSettings = settings.edit();
            if (editThisSettings != null) {
                editThisSettings.putString("REPEAT_MODE", mode.name());
                editThisSettings.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * As with shuffle, the stored preference defaults to OFF when the key is missing, so the
     * playlist and service values are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null)
            mode = (playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        return mode;
    }

    /**
     * A single private preferences file holds both playback modes; saveListPosition uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getSettingsPrefs();
        return (settings != null? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getSettingsPrefs();
        return (settings != null? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /**
     * An accent of -1 means it is derived from the toolbar theme's text colour; if the
     * toolbar_theme attribute resolves to 0, the previous accent is kept. tintColor defaults to
     * the accent and becomes the theme's secondary colour when the toolbar theme exists. Play,
     * pause, title, times, previous and next use the accent, while the two mode indicators use the
     * tint until updateShuffleIcon and updateRepeatIcon recolour them by mode.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor != -1)
            this.accentColor = accentColor;
        else {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }

        tintColor = this.accentColor;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);

        final ImageView fabIcon = (ImageView) findViewById(R.id.play);
        if (fabIcon != null)
            fabIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView fabIcon2 = (ImageView) findViewById(R.id.pause);
        if (fabIcon2 != null)
            fabIcon2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.accentColor);

        final TextView time1 = (TextView) findViewById(R.id.time_current);
        if (time1 != null)
            time1.setTextColor(this.accentColor);

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final TextView time2 = (TextView) findViewById(R.id.time_total);
        if (time2 != null)
            time2.setTextColor(this.accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Only field defaults are set here; views do not exist until onCreate. The blink runnable
     * reads currentTimeView each tick, so it has no effect until setCurrentTime has looked the
     * view up.
     */
    public Audio450626() {
        super();

        handler = new Handler();

        accentColor = -0x20000001;
        tintColor = -0x20000001;

        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;

        preferredMode = PlayerType.STREAM;
        autoPlayTrack = -1;
        rotation = -1;

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

        defaultIcon = -1;

        toast = null;

        // Toggles the current time display while playback is paused
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                final TextView timeView = currentTimeView;
                if (timeView != null) {
                    // blinkVisible starts false, so the first tick hides the time and the next one
                    // shows it again, alternating after that.
                    timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio450626_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The accent is passed through as
     * is, so -1 again means it is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout scroller = (LinearLayout)findViewById(R.id.music_controls);
            if (scroller != null)
                scroller.setBackgroundColor(this.swatchColor);
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Everything stored here is read back in onCreate under the same keys; "LastBad7Html" has to
     * match there exactly. The scroll offset is read live from the open dialog and is only written
     * while the dialog is showing, so onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play hands the local playlist to the service and starts its current
     * index from position 0, or index 0 when there is no playlist, and does nothing if the service
     * is not bound. Previous and next go to the service only when it is playing this list;
     * otherwise they move the local cursor and redraw the rows without starting playback. Shuffle
     * toggles between two states, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450626");
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * Saves the scroll row and the current track each time the screen loses focus, so
     * restoreListPosition finds the row again after any later adapter refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the info task stops it from calling back into a destroyed activity. The service
     * reference is dropped before the base class tears the screen down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450626");
    }

    /**
     * Builds the managed dialogs. Dialog 2 inflates the track-info layout and keeps it in
     * trackInfoView, where onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog; cancelling it aborts the running task and removes the dialog, so the next request
     * recreates it. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder infoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Audio450626.this);
                result = infoDialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                return result;

            case 3: {
                result = new ProgressDialog(this);
                ProgressDialog dialog = (ProgressDialog) result;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return result;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showDialog. For dialog 2 it sets the title, falling back to
     * track_has_no_title, and shows each of the artist, album, year, stream and description rows,
     * with heading and divider, only when its text is non-empty. For dialog 3 it starts the fetch
     * for pendingItem: a status query for live streams, or a tag reader for files, reading from
     * the asset manager for bundled assets and from the URI otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTextView != null)
                        trackInfoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoArtist);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (trackInfoTextView != null)
                            trackInfoTextView.setVisibility(View.GONE);
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoAlbum);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (trackInfoTextView != null)
                            trackInfoTextView.setVisibility(View.GONE);
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoYear);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (trackInfoTextView != null)
                            trackInfoTextView.setVisibility(View.GONE);
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoShoutcast);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (trackInfoTextView != null)
                            trackInfoTextView.setVisibility(View.GONE);
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoDescription);
                            trackInfoTextView.setVisibility(View.VISIBLE);

                            // The scroll is applied in a posted runnable so it runs after the
                            // dialog has laid out its content. It is restored only when a
                            // description row exists, since that is the only place it is applied.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (trackInfoTextView != null)
                            trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                final AudioItem itemToQuery = pendingItem;
                if (itemToQuery != null) {
                    // A live stream goes to MetadataFetchTask unless its URI matches lastBadHtml.
                    // In that case the empty result is shown at once, without a network query.
                    if (itemToQuery.type.isLiveStream()) {
                        if (isNewBadHtml(itemToQuery.uri)) {
                            pendingItem = itemToQuery;
                            // Query the stream server for its status
                            MetadataFetchTask metadataTask = new MetadataFetchTask(
                                    new MetadataFetchTask.Listener() {
                                        public void onMetadataLoaded(TrackMetadata result) {
                                            showTrackInfo(itemToQuery, result);
                                        }
                                    }
                            );
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{itemToQuery.uri});
                        } else {
                            showTrackInfo(itemToQuery, TrackMetadata.empty());
                        }
                    } else {
                        // Re-assigning keeps pendingItem set while the task runs. That lets
                        // onSaveInstanceState store it, and onCreate then treats the info dialog
                        // as pending.
                        pendingItem = itemToQuery;
                        // The dialog shows the tags that the task read, the item's own title when
                        // the track has none, and the item's description.
                        TrackInfoTask.Listener getInfo = new TrackInfoTask.Listener() {
                            // The task calls back with the tags it read. Field updates and the
                            // dialog switch are posted to the handler, so they run on the
                            // activity's thread in the order given there.
                            public void onTrackInfoReady(String title, String album, String artist, String year) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);

                                                    trackInfoTitle = title != null && title.length() > 0 ? title : itemToQuery.title;
                                                    trackInfoAlbum = album;
                                                    trackInfoArtist = artist;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = itemToQuery.description;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            }
                                    );
                                }
                            }
                        };

                        if (itemToQuery.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(getInfo);
                            infoTask = assetTask;
                            try {
                                final String fileName = itemToQuery.uri;
                                String assetPath;
                                // The asset path is the playlist key joined to the file name with
                                // a slash. For example, key "k" and file "t.mp3" give "k/t.mp3",
                                // while a null or empty key gives just "t.mp3".
                                if (playlist == null || playlist.key == null || "".equals(playlist.key))
                                    assetPath = fileName;
                                else
                                    assetPath = playlist.key + "/" + fileName;

                                // getAssets().openFd throws IOException for a missing asset. That
                                // path clears the task, removes the progress dialog and shows the
                                // could-not-get-item toast.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    showToast(getString(R.string.error_could_not_get_selected_item));
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(getInfo);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{itemToQuery.uri});
                        }
                    }
                } else {
                    // A null pendingItem means there is nothing to query, so the progress dialog
                    // is removed at once and an error toast is shown.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                }
                        );
                    }
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when needRefresh is set, and is stored for showRefreshAction; if a
     * refresh was requested before the menu existed, it is expanded now. The result comes from the
     * base class's overload that also takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark items as checked that need to be
        MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
        // The checked items follow getShuffleMode and getRepeatMode, so the submenus match the
        // stored preferences even before a playlist exists.
        if (shuffleOption != null) {
            SubMenu shuffleMenu = shuffleOption.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem menuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
        if (repeatOption != null) {
            SubMenu repeatMenu = repeatOption.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and rebuilds the playlist from resources. Share prefers
     * the service's now-playing text when the service is prepared, skipping the no_track
     * placeholder and adding the item URI when it is shareable, and otherwise uses the local
     * current item. With no text at all, it shares listening_to with the app name. The shuffle
     * entries leave done false, so the base handler still runs after them, and the repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio450626");
                done = true;
                break;
            }

            case R.id.stop: {
                done = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.share: {
                done = true;

                String nowPlayingText = "";
                String trackTitle;
                AudioItem fetchingTrackItem;

                if (audioService != null && audioService.isPrepared()) {
                    trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, trackTitle);

                    fetchingTrackItem = audioService.getCurrentItem();
                    if (fetchingTrackItem != null && fetchingTrackItem.isShareable()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += fetchingTrackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                trackTitle = (nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultIcon)) : nowPlayingText);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                break;
            }

            case R.id.goto_current_track: {
                done = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1, together with the playlist's player state name and current index.
     * restoreListPosition reads back listIndex. Nothing is written when the layout manager does
     * not exist yet.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Creates the adapter on first use, and later only swaps its playlist, then restores the saved
     * scroll row. When a service is connected, it also handles a deferred start. The start happens
     * only if the service is stopped, or paused on a different list, so a list that is already
     * playing or paused here is not restarted. Example: with autoPlayTrack 2 and the service
     * paused on this same list, nothing starts and autoPlayTrack becomes -1.
     */
    private void refreshAdapter() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio450626));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean alreadyPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                final boolean alreadyPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingList))
                    playTrack(0);
            } else {
                // With neither an autoplay index nor a pending start there is nothing to clear, so
                // the method returns before startPlaybackPending is touched.
                return;
            }

            startPlaybackPending = false;
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reads the player type preference, binds the playback service unless a bind is already active
     * or pending, and binds the cache service, with cacheBound holding the return value of
     * bindService. Each of the three local receivers is registered once. audioService keeps its
     * value across onStop, so the closing refreshPlaybackUi uses the reference from the last
     * connection until onServiceConnected replaces it.
     */
    @Override
    public void onStart() {
        super.onStart();

        preferredMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app877001.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // localBroadcastManager is set in onCreate, which runs before onStart, so it is
                // ready here.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expanded playlist is written back to its JSON file, unless the manager is still
        // saving or expanding one.
        if (playlistExpandable && !Audio450626_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onServiceConnected starts the blink again after onStart binds.
        stopBlinking();

        // Unbinding while the bind is still pending releases it. Resetting both flags lets the
        // next onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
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

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes them be looked up again. With seekBar null, a pending
        // progressUpdater run does nothing and does not post itself again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Only expandable playlists are refreshed on return. A saved EXPANDED status triggers
     * expansion again from resources, a SAVED status reloads the JSON file if it is less than a
     * day old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Audio450626_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1L * 24L * 60L * 60L * 1000L /* 1 day */);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Request codes 1 to 3 continue the set-as-sound request for the stored track. An empty grant
     * array counts as a denial, and unknown codes go to the base class. The pending fields are
     * cleared whatever the outcome, so a stale request cannot run later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Adds one entry per enabled action. Each entry's item id is the row position, which
     * onContextItemSelected reads back with getItemId, and its group id selects the action: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also needs a cellular
     * radio. Nothing is added for an invalid position, and a null item gets a generic header and
     * no info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasCellularRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registers a playlist configuration with the manager through its static setter before
     * starting it. The configuration has the key, the stored modes and the owning class name. The
     * manager is then given the four parallel resource arrays of files, titles, descriptions and
     * types, and is told to save the result to the JSON file. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio450626_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.key = "Audio450626/playlist_23";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio450626_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450626_track_files);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450626_track_titles);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450626_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450626_track_types);

        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450626_playlist.json");

        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist object reaches the manager through the static setter, which has to be called
     * before the SAVE intent starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.action.SAVE", null, this, Audio450626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450626_playlist.json");
        Audio450626_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * When the menu item does not exist yet, the request is remembered in refreshPending and
     * replayed in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        refreshPending = (refreshItem == null);
    }

    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    /**
     * Builds share text as the title, then a parenthesised list of whichever of album, artist and
     * year are present, then a space and the URI when the item is shareable. For example, title
     * "T", artist "A" and year "Y" give "T (A, Y)", and adding album "B" gives "T (B, A, Y)".
     * Without a title, the URI alone is used. The result is wrapped in listening_to, and an empty
     * string is returned when there is nothing to show.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0), hasArtist = (artist != null && artist.length() > 0), hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isShareable()) {
                    if (text.length() > 0)
                        text += " ";

                    text += item.uri;
                }
                nowPlayingText = text;
            } else {
                // Without a title, the URI alone is used. Only non-empty text is wrapped in the
                // listening_to string.
                text = item.uri;
                if (text != null && text.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only Marshmallow
     * and later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        final boolean hasPermission;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            hasPermission = true;
        else
            hasPermission = Settings.System.canWrite(this);

        return hasPermission;
    }

    /**
     * Stores the request, then explains why the permission is needed. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult picks up
     * the answer. Any other button, or a cancel, drops the request.
     */
    private void requestWriteSettingsPermission(int requestId, int trackIndex) {
        pendingRequestCode = requestId;
        pendingTrackIndex = trackIndex;

        this.showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * When returning from the settings screen with the permission now granted, the stored request
     * continues into setAsSoundWithPermission, which checks storage permission next. It continues
     * only when both the request code and the track index are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Both buttons share one handler, which tells them apart by the which argument. A cancel, for
     * example with the back key, goes to the separate cancel handler.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener actionHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, actionHandler)
                .setNegativeButton(android.R.string.cancel, actionHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * The menu item id is the row position, and the group id selects the action. Groups 6 and 1 to
     * 4 come from onCreateContextMenu; groups 11 to 19 download, cancel, play, pause, stop, rewind
     * or delete the cached copy of that row. Every handled group returns true, while an id of -1
     * or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Setting pendingItem before showDialog(3) is what gives
                            // onPrepareDialog an item to fetch.
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 1:
                    // Sound requests first make sure the app may write system settings, and only
                    // then ask for storage permission, so both permissions are in place before
                    // SetRingtoneService runs.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        // Share the selected song

                        String trackTitle;
                        // Share text is built from the item's own fields through
                        // getNowPlayingText, whatever is playing, with the app-name fallback when
                        // it comes out empty.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                final String nowPlayingText = getNowPlayingText(trackItem);
                                trackTitle = (nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultIcon)) : nowPlayingText);

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 11: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        // Only downloadable, non-live items are cached, and the download is
                        // followed by automatic playback.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            final Context context = this;
                            final int serviceRequestCode = IdGenerator.next();
                            final Playlist playerPlaylist = playlist;
                            final String title = trackItem.title;
                            // Started by the cache service once the track is ready
                            Intent callbackIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY", null, context, AudioService.class);
                            // The play request carries everything AudioService needs to rebuild
                            // this list on its own: the row, the player type, the playlist id, the
                            // manager's preferences name, the title, and a PendingIntent that
                            // reloads the JSON playlist.
                            callbackIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", position);
                            callbackIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);

                            if (playerPlaylist != null) {
                                callbackIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", playerPlaylist.id);
                            }

                            callbackIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX", Audio450626_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty())
                                callbackIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", title);

                            final Intent playlistIntent = Audio450626_PlaylistManager.createLoadIntent(context, "Audio450626_playlist.json");
                            callbackIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), playlistIntent, 0));
                            // Each PendingIntent gets a new request code from IdGenerator.
                            // PendingIntents that differ only in extras are otherwise treated as
                            // the same one, and the callback for one track would be replaced by
                            // another's.
                            final PendingIntent callbackPendingIntent = PendingIntent.getService(context, serviceRequestCode, callbackIntent, 0);

                            if (callbackPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise an
                                // equivalent DOWNLOAD intent with the autoplay flag and callback
                                // is started.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, callbackPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", callbackPendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio450626");
                            } else {
                                Toast.makeText(context, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Same as the previous group but without autoplay: the track is only
                            // cached, through the bound service or through a DOWNLOAD intent with
                            // AUTOPLAY false.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(trackItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; without one the selection is still
                    // reported as handled but nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450626");
                    break;
                }

                case 16: {
                    // Pause and stop act only when this row is the current track of the list the
                    // service is playing, so a context action on another row cannot stop unrelated
                    // playback.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 18: {
                    // Rewinding the playing row seeks the service to 0 and resets its stored
                    // progress. For any other row, only the stored progress is reset, which needs
                    // the cache service. The rows are redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.updateProgress(playlist.getUri(position), 0);
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            final RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Deletion goes to the bound service directly, or through a DELETE
                            // intent when it is not bound.
                            if (cacheService == null) {
                                final Intent deleteIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(trackItem.uri);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Refreshes the seek bar from scratch. When the service is playing this list, the bar is
     * enabled. If the track is prepared, its maximum is set to the duration, the time labels are
     * filled, with -1 from the service shown as 0:00, and progressUpdater is scheduled one second
     * ahead while playing. Otherwise every control is reset to the no-track state and the rows are
     * redrawn. Each call also installs a new seek listener.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean startProgress = audioService.isPrepared();

                if (startProgress) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, no text has been
                    // set, or the placeholder is showing. A broadcast title or an error message is
                    // therefore not overwritten on every refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // Get the current time
                    int trackCurrentPosition = audioService.getPosition();
                    String currentTimeDisplay;
                    if (trackCurrentPosition != -1) {
                        seekBar.setProgress(trackCurrentPosition);
                        currentTimeDisplay = TimeFormatter.format(trackCurrentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeDisplay = "0:00";
                    }
                    setCurrentTime(currentTimeDisplay);

                    trackCurrentPosition = audioService.getDuration();
                    if (trackCurrentPosition != -1)
                        currentTimeDisplay = TimeFormatter.format(trackCurrentPosition);
                    else
                        currentTimeDisplay = "0:00";
                    setTotalTime(currentTimeDisplay);

                    // Keep the seekbar updated while playing
                    boolean trackPlaying = audioService.isPlaying();
                    if (trackPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags move playback, and only while the service plays this list.
                // Programmatic progress updates have fromUser false and are ignored, so they do
                // not loop back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null)
                            return;
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play/pause toggle button
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapterView = recycler.getAdapter();
                if (adapterView != null)
                    adapterView.notifyDataSetChanged();
            }
        }
    }

    /**
     * The pause button shows only while the service is playing this list, and exactly one of the
     * two buttons is visible at any time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean enablePauseButton = (playing? isPlayingThisPlaylist() : false);

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility((enablePauseButton? View.GONE : View.VISIBLE));

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility((enablePauseButton? View.VISIBLE : View.GONE));
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops the timer only once the time view exists, and forces the view visible, so a stop in
     * the middle of a blink never leaves the time hidden.
     */
    private void stopBlinking() {
        BlinkTimer blinker = this.blinker;
        final TextView timeView = currentTimeView;
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Posts itself again every 1000 ms while the service reports playing. The chain ends when
     * playback pauses or stops, or when onStop clears seekBar or the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                String currentTimeText;
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    currentTimeText = TimeFormatter.format(currentTime);
                } else {
                    currentTimeText = "0:00";
                }
                seekBar.setProgress(currentTime);
                setCurrentTime(currentTimeText);

                // If the song is still playing, update the progress display in one second
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks against the
     * placeholder still see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Handles playback broadcasts from AudioService. Every broadcast is ignored unless the service
     * is playing this screen's list. State changes drive the buttons, the time display and the
     * blinking. Position changes move the seek bar, now-playing text changes update the title, and
     * errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // During preparation the pause button is already shown and the time is reset,
                    // so a slow start does not show the previous track's position.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks a real title but leaves the no-track placeholder
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlaybackUi();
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

                // Every state change redraws all rows, so each row's playing or paused marker
                // follows the service.
                final RecyclerView.Adapter adapterView = recycler.getAdapter();
                if (adapterView != null)
                    adapterView.notifyDataSetChanged();
            } else if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Text that arrives while the service is stopped
                // blanks the title, unless the placeholder is already showing.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's playlist, apply
     * the stored modes over the file's, carry the service's position across with
     * syncServicePlaylist, and refresh the adapter and icons. LOADED also saves the list back,
     * refreshes the playback UI and resumes blinking for a paused track. NOT_LOADED falls back to
     * expanding from resources, and EXPANDED and ERROR_EXPANDING end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Switch the service over only if it isn't playing another playlist
                final boolean curPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // curPlaying is computed against the old playlist, before the field is replaced.
                // The service is switched only if it had no list, or had the same list as this
                // screen, so another screen's playback is left alone.
                final Playlist playlistFromService = Audio450626_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (curPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean curPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                final Playlist playlistFromService = Audio450626_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (curPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app877001.Audio450626.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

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

    // Carries the current track position over from the service's playlist to a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list matches the old local playlist, no index is copied. If it is
        // neither that list nor the same list as the new one, the method returns without touching
        // the service. Otherwise the service's current index is taken; when it is -1, or that slot
        // no longer holds the item the service is playing, the new list is searched by item and
        // then by URI. Example: service index 4, but the playing item is now at 7 in the new list,
        // gives 7.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.checkIntegrity();
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist))
                        return;

                    int playingTrackIndex = playingPlaylist.getCurrentIndex();
                    if (playingTrackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(playingTrackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingTrackIndex = newPlaylist.indexOf(playingItem);
                            if (playingTrackIndex == -1)
                                playingTrackIndex = newPlaylist.indexOfUri(playingItem.uri);
                        } else {
                            playingTrackIndex = -1;
                        }
                    }

                    // An index that is still invalid, such as -1 after both searches fail, leaves
                    // the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(playingTrackIndex))
                        newPlaylist.setCurrentIndex(playingTrackIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both when the service had no list and after the index sync. From here on the
            // service works on the new object, with startPosition cleared.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Connection callbacks for AudioService. The service is unwrapped from the binder's
     * serviceRef, the playback UI is refreshed, and blinking resumes if this list is paused. The
     * lists are then reconciled: a non-empty service list that is the same as the local one
     * replaces the local object, so both share one cursor, while an empty or missing service list
     * is replaced by the local one. Finally any deferred autoplay runs under the same
     * stopped-or-paused-elsewhere rule as refreshAdapter.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist playlistFromService = audioService.getPlaylist();
                // A service list with no items is treated like no list, so the local playlist is
                // handed over instead.
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    if (playlist.isSameAs(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlistFromService);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Start the track that should be playing
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // canPlay stops the service from restarting a list that is already playing, or
                // from resuming this list from the top when it is only paused.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }

            updateModeIcons();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until the next
            // connection or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True only when both a service and a playlist exist and the service holds the same list, as
     * decided by Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE, as on devices
     * without telephony, makes this false.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Started once each time the cache service connects. In the background, it checks every
     * playlist item that has a cache entry against the files on storage, and against the playback
     * state when the service is connected. It returns whether any entry changed, and onPostExecute
     * then redraws the rows. onStop cancels it, and each loop checks isCancelled before the next
     * item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio450626 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist ownerPlaylist = owner.playlist;
            boolean playlistUpdated = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                final boolean cacheAvailable = isStorageMounted();
                final boolean downloadAllowed = NetworkState.isOnline();
                if (owner.audioService != null) {
                    final boolean playingList = ownerPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another list, the empty item is used for the match
                    // test, so no row is treated as the playing one.
                    AudioItem playingItem = (playingList? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = ownerPlaylist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistSize && !this.isCancelled(); playlistIndex++) {
                        final AudioItem item = ownerPlaylist.getItem(playlistIndex);
                        if (item == null)
                            continue;
                        final String itemId = item.uri;
                        final boolean samePlayingTrackItem = item.matches(playingItem);

                        if (owner.cacheService.hasEntry(itemId)) {
                            CacheItem cacheItem = owner.cacheService.getItem(itemId);

                            if (cacheItem.cached) {
                                // An entry marked cached whose file is gone, or whose storage is
                                // not mounted, loses its downloaded flag.
                                if (!(cacheAvailable && owner.cachedFileExists(itemId))) {
                                    owner.cacheService.setDownloaded(itemId, false);
                                    playlistUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && owner.cachedFileExists(itemId))
                                    owner.cacheService.setDownloaded(itemId, true);
                                else
                                    owner.cacheService.setStatus(itemId, CacheItem.CacheState.NONE);

                                playlistUpdated = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued downloads restart only when the device is online and the item
                            // can be cached. Rows marked playing or streaming that are not the
                            // current track are set to STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Restart caching
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingList || !samePlayingTrackItem)) {
                                owner.cacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
                                playlistUpdated = true;
                            }
                        }

                        // Mark the item that is playing
                        if (playingList && samePlayingTrackItem) {
                            // The current track shows STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused; any other service state leaves
                            // its cache status unchanged.
                            if (owner.audioService.isPlaying()) {
                                owner.cacheService.setStatus(itemId, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                playlistUpdated = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(itemId, CacheItem.CacheState.PAUSED);
                                playlistUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run. Entries that are
                    // already consistent are skipped with continue, so they do not count as
                    // updates.
                    int playlistSize = ownerPlaylist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistSize && !this.isCancelled(); playlistIndex++) {
                        final AudioItem item = ownerPlaylist.getItem(playlistIndex);
                        if (item == null)
                            continue;
                        final String itemId = item.uri;

                        if (owner.cacheService.hasEntry(itemId)) {
                            CacheItem cacheItem = owner.cacheService.getItem(itemId);

                            if (cacheItem.cached) {
                                if (cacheAvailable && owner.cachedFileExists(itemId))
                                    continue;
                                owner.cacheService.setDownloaded(itemId, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheAvailable && owner.cachedFileExists(itemId))
                                    owner.cacheService.setDownloaded(itemId, true);
                                else
                                    owner.cacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                            }
                            playlistUpdated = true;
                        }
                    }
                }
            }

            return playlistUpdated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The task returns a Boolean, and the rows are redrawn only when something changed and
            // the task was not cancelled in the meantime.
            Boolean updated = (Boolean) result;
            if (!this.isCancelled() && updated && owner.recycler != null) {
                final RecyclerView.Adapter adapterView = owner.recycler.getAdapter();
                if (adapterView != null)
                    adapterView.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is opened, and this screen's own one merged into it, as soon as
            // the service connects, before any cache call from this screen.
            cacheService.openFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio450626_cache.dat");

            // The task reads playlist, cacheService and audioService through owner, so it is
            // started only after cacheService is set and the cache file is open.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio450626.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag so that onStop does not unbind a connection that is already
            // gone.
            cacheBound = false;
            playlistTask = null;
        }
    };

    /**
     * Sets up the views, restores the track-info state from the bundle, and reads the autoplay
     * index from the launching intent. Unless the manager is already loading or expanding, an
     * expandable playlist is requested from the manager's JSON file, while a plain one is built in
     * memory from the resource arrays and shown at once. When the manager is busy, only the flags
     * are set and its result arrives later through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart, which runs right after onCreate, registers the receivers
        // with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio450626_activity_title);

        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking the stub's.
            musicControlsStub.setInflatedId(-1);
            View playerView = musicControlsStub.inflate();
            if (playerView == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // With a fixed size, adapter changes do not make the RecyclerView measure itself again.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Restore the track info state
        boolean trackInfoPending;
        // A saved pendingItem means a fetch was running when the screen was destroyed, so the info
        // dialog counts as pending even when ShowingTrackInfo was false.
        Bundle state = savedInstanceState;
        if (state != null) {
            trackInfoPending = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = state.getBoolean("StartProgressWhenActionReady");
            needRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        if (!Audio450626_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio450626_track_types, R.array.Audio450626_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms. It drops to 0 when the
                // track-info dialog is showing or pending.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 1L * 24L * 60L * 60L * 1000L /* 1 day */ : 0L);
            } else {
                final Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.key = "Audio450626/playlist_23";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio450626_track_files, R.array.Audio450626_track_titles,
                        R.array.Audio450626_track_descriptions, R.array.Audio450626_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio450626_track_types, R.array.Audio450626_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner for an expansion that was started before the screen was recreated.
            // refreshPending covers the case where the menu is not built yet.
            if (Audio450626_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this screen is in front.
        setVolumeControlStream(3);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes the accent come from the toolbar theme; onToolbarSwatchReady may recolour the
        // controls later with a swatch accent.
        applyThemeColors(-1);
    }
}
