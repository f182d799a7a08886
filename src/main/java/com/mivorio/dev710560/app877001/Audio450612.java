/*
 * Runs a playlist screen for audio tracks: a RecyclerView of rows plus a control bar with play,
 * pause, previous, next, shuffle and repeat buttons, a seek bar, and time and title text. Playback
 * runs in a bound AudioService and downloads in a bound AudioCacheService. onStart binds both
 * services and registers local broadcast receivers; onStop saves, cancels the background cache
 * sync, unbinds and unregisters, so service broadcasts reach the UI only between those two calls.
 * The playlist is either built in place from resource arrays or requested from
 * Audio450612_PlaylistManager, which hands results back through a static field and a broadcast.
 * Shuffle and repeat modes are kept in SharedPreferences and copied onto both the activity's and
 * the service's playlist. A per-row context menu sets a track as ringtone, notification or alarm
 * sound after permission checks, shares it, shows its info in a dialog, or drives downloads.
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshAdapter passes this for all three roles.
 * Playback state is split between the fields below and the bound AudioService, so most methods
 * first check that audioService is non-null and that it holds this activity's playlist.
 */
public class Audio450612 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registered with the LocalBroadcastManager in onStart for the RINGTONE_SET and ERROR actions
     * of SetRingtoneService and unregistered in onStop; the two actions are told apart by exact
     * string match on the intent action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the outcome of the load, expand and save requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist. The new playlist itself does not travel in the intent: it
     * is read from the static Audio450612_PlaylistManager.getCurrentPlaylist, so the broadcast
     * only says which step finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the one this screen showed until now. It is true when the service has
                // no playlist yet or holds the same one; a service busy with some other playlist
                // is left alone below.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap so the loaded playlist takes the user's
                // current choice (the stored preference first) instead of whatever modes were
                // saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result keeps the current playlist and skips every UI update in this
                // branch.
                Playlist newPlaylist = Audio450612_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after the field is reassigned, so the playlist field and the argument
                    // are the same object here; syncServicePlaylist copies the service's current
                    // track and player state onto it and hands it to the service.
                    syncServicePlaylist(playlist);

                    // refreshAdapter puts the new list in the adapter, restores the saved scroll
                    // position and may start a pending auto-play.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded branch saves here; the expanded branch relies on the
                    // SAVE_AFTER_EXPANDING extra set in expandPlaylist, so the manager saves that
                    // list itself.
                    savePlaylist();

                    // Re-hands the list only when the service was idle or on the same playlist,
                    // and resets startPosition to 0 so the next play starts from the beginning.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // Blink the time if the current playlist is paused
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved copy available, the list is rebuilt from the resource arrays
                // through an expand request, which also shows the refresh spinner until
                // PLAYLIST_EXPANDED or ERROR arrives.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded branch, except that nothing is saved here and the
                // refresh spinner is stopped at the end.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio450612_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so a finished expansion always stops the
                // spinner started by expandPlaylist.
                hideRefreshMenu();
            }
            else if ("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other non-null string.
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expansion failure stops the spinner; other error statuses leave
                        // the UI as it is.
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts that the service sends through the LocalBroadcastManager;
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service holds this activity's playlist, so
            // playback of another list never moves this screen's seek bar or title.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws on null or on an unknown name.
                String statePref = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statePref);

                switch (state) {

                    // A new track is being prepared: show its text, show the pause button, stop
                    // the paused blink and reset the seek bar and time to the start.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // seekBar is null after onStop, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // statusText holds the last title set; comparing it with no_track keeps
                        // the "no track" placeholder on screen while any other stale title is
                        // erased.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");

                        break;

                    // refreshPlayerUi re-reads duration and position and restarts the
                    // once-a-second progress updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused is shown by blinking the current-time view through titleBlinker until
                    // another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    default:
                        break;
                }

                // Each state change redraws every row so the playing, paused or stopped marks in
                // the list follow the service; recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is used both as seek bar progress and as TimeFormatter input,
                    // so the service must send it in the same unit as the seek bar maximum set
                    // from getDuration.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // If we're stopped, erase the text unless it's "no track"
                String titleText = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes no_track. When the service is stopped, any other
                // text is blanked unless the title currently shows no_track, matching the Stopped
                // case above.
                if (titleText == null || titleText.length() == 0)
                {
                    titleText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        titleText = "";
                }

                setTitleText(titleText);
            }
            else if ("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title area; a broadcast without a message changes
                // nothing.
                String messageText = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
                if (messageText != null)
                    setTitleText(messageText);
            }
        }
    }

    /**
     * Background job started each time the cache service connects. It walks the playlist,
     * reconciles each cache entry with the file on disk and with what the audio service is
     * playing, and returns a Boolean telling onPostExecute whether the list needs a redraw. host
     * must be set before execute, as cacheConnection does, because every field is read through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio450612 host;

        @Override
        protected final Object doInBackground(Object [] unused) {
            // Becomes the task's result; it is boxed to Boolean on return and unboxed in
            // onPostExecute.
            boolean updated = false;
            Playlist playlist = host.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task returns false.
            if (playlist != null && host.audioCacheService != null)
            {
                // Wi-Fi state is read once per run; queued downloads below start only while it is
                // true.
                boolean wifiConnected = NetworkState.isWifi();

                // With a bound audio service the loop also tracks play state; without one, the
                // second loop only checks cached files.
                if (host.audioService != null)
                {
                    // currentItem comes from the service only when both playlists are the same;
                    // isCurrent is acted on below only together with playlistsAreEqual.
                    boolean playlistsAreEqual = playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentItem = playlistsAreEqual ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < itemCount && !isCancelled(); i += 1)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            // Items without a cache entry skip this reconciliation but can still
                            // get a play state in the block after it.
                            if (host.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    // Clear the flag if the cached file is no longer usable: a
                                    // cached flag survives only while the file is still in the
                                    // cache folder.
                                    if (!host.isCachedFileAvailable(uri))
                                    {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes cached when the file is
                                    // present. Otherwise its state drops back to NONE. Either way
                                    // the list needs a redraw.
                                    if (host.isCachedFileAvailable(uri))
                                    {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued item starts downloading only on Wi-Fi, and only if it
                                // is downloadable and not a live stream.
                                if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    boolean used = item.isDownloadable();
                                    boolean isLive = used && item.type.isLiveStream();
                                    if (used && !isLive)
                                    {
                                        host.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // The service is no longer playing this item
                                    if (!playlistsAreEqual || !isCurrent)
                                    {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // For the item the service is playing, the cache status follows the
                            // service: playing from a stream gives STREAMING, other playing gives
                            // PLAYING, paused gives PAUSED.
                            if (playlistsAreEqual && isCurrent)
                            {
                                CacheItem.CacheState state;
                                if (host.audioService.isPlaying())
                                {
                                    if (host.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                }
                                else if (host.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // Any other service state leaves this item's status alone and
                                    // does not set updated.
                                    continue;
                                }
                                host.audioCacheService.setStatus(uri, state);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the cached-file checks run; queue handling and
                    // play states are skipped.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (host.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (host.isCachedFileAvailable(uri))
                                    {
                                        // Entry marked cached and file still present: nothing to
                                        // change.
                                        continue;
                                    }
                                    else
                                    {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (host.isCachedFileAvailable(uri))
                                    {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null)
            {
                AudioCacheService service = host.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object unused) {
            // Redraws only when the run was not cancelled, something changed and the list view
            // exists; the Object result is cast back to Boolean.
            if (!isCancelled() && ((Boolean)unused).booleanValue() && host.recyclerView != null)
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static boolean firstRun = true;

    /**
     * Last text given to setTitleText; saved across recreation and compared with no_track to
     * decide whether a stopped title may be erased.
     */
    private String statusText;
    /**
     * The trackInfo fields feed dialog 2. They are filled by showTrackInfo or by the TrackInfoTask
     * listener in onPrepareDialog, and saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView; read back in onSaveInstanceState and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Item whose info was requested through context group 6. It is read in onPrepareDialog and
     * saved as a Parcelable, so onCreate treats a non-null value as a lookup in progress.
     */
    AudioItem pendingItem;
    private Toast toast = null;
    /**
     * True while dialog 2 is meant to be open; its OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    /**
     * serviceBound is set in onServiceConnected and serviceBinding when bindService is called;
     * onStop clears both, and onStart binds again only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the context-menu entries and their actions. With these initial values only the share
     * entry appears, while the ringtone, notification and alarm entries need their flag set to
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Inflated together with dialog 2 and searched for its text fields in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True when the list comes through Audio450612_PlaylistManager rather than being built in
     * place; it drives the reload in onRestart and the save in onStop, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * The refresh action item; it is null until the options menu exists, and stays null when
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set from playlistExpandable in onCreate.
     */
    private boolean needRefreshAction;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Each receiver field is non-null exactly while its receiver is registered, from onStart to
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy; onStop unbinds
     * without clearing it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart, so it is already true while the
     * connection is still pending.
     */
    private boolean cacheBound;

    /**
     * Overwritten by applyToolbarColors, which onCreate calls, so these initial values apply only
     * before that call.
     */
    private int activeControlColor = -536870913;
    private int inactiveControlColor = -536870913;

    /**
     * Vibrant swatch color last applied to the control bar background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Flipped on each titleBlinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created on the thread that builds the activity, the main thread, so the runnables it posts
     * may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private PlaylistCacheMonitor pendingPlaybackTask;
    /**
     * URI of the last live stream whose metadata fetch failed. hasHtmlChanged compares against it,
     * so a repeated request for that stream shows the dialog at once without fetching. Saved under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * getString returns the OFF name when nothing is stored, so the result is null only when
     * getPrefs returns null. A stored name that matches no RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Same scheme as loadRepeatModePref, but for the PLAYLIST_MODE key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * One named preferences file holds both modes. It is separate from the per-activity file that
     * getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev710560.app877001.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference, or its OFF default, decides; the chain through playlist, service and
     * OFF is used only when loadRepeatModePref returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = loadRepeatModePref();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: preference first, then playlist, service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = loadShuffleModePref();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Playback connection. On connect it adopts or hands over the playlist, runs any pending
     * auto-play and redraws the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the ServiceBinder's serviceRef; the null checks that
            // follow allow get() to return nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // serviceBinding stays true here; onStop clears both flags together.
            serviceBound = true;

            refreshPlayerUi();

            // Blink the time if the current playlist is paused
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            // Nothing is reconciled until both a playlist and a service exist; refreshAdapter
            // covers the case where the playlist arrives later.
            if (playlist != null && audioService != null) {
                // If the service already has this playlist, use the service's copy
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist with the same id and tracks replaces ours, so the
                // activity and the service share one object and one current index. Any other
                // non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // After adopting the service's copy, startPosition is reset and auto-play
                        // is turned off, so adopting the list does not by itself start playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service had no playlist or an empty one, so this screen's list becomes
                    // the service's list without playing anything yet.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // canPlay is true when the service is stopped, or paused on a different list.
                // Example: paused on this same list gives false, so opening the screen does not
                // replace the paused track.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                // autoPlayTrackIndex comes from the AutoPlayTrack intent extra. It is consumed
                // here whether or not it played, so it runs at most once; autoPlayPending asks for
                // track 0 instead.
                if (autoPlayTrackIndex >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn after binding because the mode fallbacks can now consult the
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName comp)
        {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache connection. On connect it opens the cache index, merges in the older file and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The main index file is opened first so mergeAndDelete has somewhere to merge the
            // entries of the second file before deleting it.
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio450612_cache.dat");

            // Each connection starts a fresh sync task; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio450612.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName comp)
        {
            cacheBound = false;
            // Disconnect clears only cacheBound and the pending playback task; audioCacheService
            // keeps its old reference.
            pendingPlaybackTask = null;
        }
    };

    /**
     * The list on screen. onServiceConnected may replace it with the service's own object, after
     * which both share one current index.
     */
    private Playlist playlist;
    /**
     * The cached views are looked up lazily through findViewById; onStop clears seekBar and
     * titleView so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Passed to AppInfo.getAppName for the share fallback text.
     */
    int sourceIndex = -1;
    /**
     * Pending set-as request: the code (1 ringtone, 2 notification, 3 alarm) and the row position,
     * both -1 when none is pending. They survive the trip through the permission dialog or the
     * settings screen and are reset when that flow ends.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each tick toggles currentTimeView, so while paused the current time blinks; stopTitleBlink
     * leaves it visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Row to play once both playlist and service exist; -1 means none. Consumed by
     * onServiceConnected or refreshAdapter, whichever first sees both.
     */
    int autoPlayTrackIndex = -1;
    /**
     * Asks for track 0 to start when both playlist and service exist; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the long-press menu for one row. The group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the row position,
     * which onContextItemSelected decodes. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // A null item still gets the generic header but no track-info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires a device with telephony; isCellularPhone treats a
            // missing TelephonyManager as a phone.
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio450612_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // parentChecker is static, so every instance shares it; the check is asked for the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the request code that showWriteSettingsRationale uses to open the system
        // write-settings screen. On return, a granted permission resumes the stored request and a
        // refusal clears it; super still receives every result.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionRequestType != -1)
                    requestPermissionThenSetAs(permissionRequestCode, permissionRequestType);
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
    // Each control dispatches by view id; an id that matches no branch does nothing.
    if (view != null) {
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service before the play intent, so the service
                // plays this list from its current index. Example: with a null playlist the index
                // sent is 0 and setPlaylist receives null.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                service.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", index);
                service.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                startService(service);
                buildEventName();
                getActivityTitleForAnalytics();
                // Each play from the control bar logs a "Play" event under the activity type
                // "Audio".
                Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio450612");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }

        } else if (id == R.id.prev) {
            // When the service holds this list it steps the track itself. Otherwise only the
            // playlist's own index moves and the rows are redrawn, so the highlight moves without
            // starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(service);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Mirrors previous: the service steps when it holds this list, otherwise the playlist
            // advances with reason MANUAL and only the list redraws.
            if (isCurrentPlaylistPlaying()) {
                Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(service);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String messageText = "";
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL
            // through the switch's default.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                messageText = getString(R.string.audio_shuffle_is_on);
            } else
                switch (shuffleMode) {
                    case SEQUENTIAL:
                    default:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        messageText = getString(R.string.audio_shuffle_is_off);
                        break;
                }
            setShuffleMode(shuffleMode, messageText);
        } else if (id == R.id.indicator_repeat) {
            String messageText = "";
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a mode outside these returns
            // without any change or toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    messageText = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    messageText = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    messageText = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
            }
            setRepeatMode(repeatMode, messageText);
        }
    }
}

@Override
public boolean onContextItemSelected(MenuItem item)
{
    // The item id carries the playlist position, as added in onCreateContextMenu. An id of -1
    // falls through to the default handling.
    int type = item.getItemId();
    if (type != -1) {
        AudioItem audioItem;
        // Groups 1 to 3 need write-settings access. When it is granted the storage permission is
        // checked next; otherwise a rationale leads to the system settings screen. The row
        // position travels as the type argument.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThenSetAs(1, type);
                    } else {
                        showWriteSettingsRationale(1, type);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThenSetAs(2, type);
                    } else {
                        showWriteSettingsRationale(2, type);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThenSetAs(3, type);
                    } else {
                        showWriteSettingsRationale(3, type);
                    }
                }
                break;

            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the actual
            // lookup.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(type);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // The share text comes from buildNowPlayingText; an empty result falls back to
            // listening_to with the app name.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(type);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, sourceIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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

            // Download then play. A PLAY intent for AudioService carries the row, playlist id,
            // manager prefix, title and a PendingIntent that reloads the saved playlist; it is
            // wrapped in a PendingIntent that the cache service fires once the file is downloaded.
            // Each PendingIntent gets its own IdGenerator request code, so an earlier request is
            // not reused or overwritten.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(type);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int id = IdGenerator.next();

                        Playlist intentPlaylist = playlist;

                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", type);
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                        if (intentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", intentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX", Audio450612_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio450612_PlaylistManager.loadIntent(this, "Audio450612_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with AUTOPLAY true
                            // and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio450612");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: like group 11 but without a play intent, and AUTOPLAY is false on the
            // intent path.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(type);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent path for it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(type);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the row and log a play event.
            case 14:
            case 15:
                playTrack(type);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio450612");
                break;

            // Pauses only when the row is the service's current track on this same playlist;
            // otherwise nothing happens.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(type)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;

            // Same guard as pause, sending the stop action instead.
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(type)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;

            // Rewind. The current track is sought to 0 and its stored progress reset; any other
            // row only has its stored progress reset, which needs the cache service. The list
            // redraws when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(type)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(type), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(type), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(type);
                    if (audioItem == null)
                        break;

                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when its guard stopped the action.
        return true;
    }
    return super.onContextItemSelected(item);
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The broadcast manager is needed before onStart registers the receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio450612_activity_title);

    final ViewStub listControlStub = (ViewStub)findViewById(R.id.music_controls);
    if (listControlStub != null)
    {
        // The stub is swapped for the music_controls layout. An inflated id of -1 (View.NO_ID)
        // keeps the id of the layout's own root instead of the stub's.
        listControlStub.setLayoutResource(R.layout.music_controls);
        listControlStub.setInflatedId(-1);
        View listControlView = listControlStub.inflate();
        if (listControlView == null)
            listControlStub.setVisibility(View.GONE);
    }

    // Each control button is wired to onClick when present in the layout.
    if (playButton == null)
        playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
        playButton.setOnClickListener(this);

    if (pauseButton == null)
        pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
        pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
        prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
        nextButton.setOnClickListener(this);

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
        shuffleIndicator.setOnClickListener(this);

    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
        repeatIndicator.setOnClickListener(this);

    // Other methods use recyclerView without null checks, so the layout must contain
    // R.id.recycler.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Restore whether or not we were getting track info
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null)
    {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        // A saved pendingItem means an info lookup was running; gettingTrackInfo then makes the
        // launch count as not new below.
        if (pendingItem != null)
            gettingTrackInfo = true;
        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        statusText = savedInstanceState.getString("StatusText");
        if (statusText != null)
        {
            // The last title is restored at once, before any service connects.
            setTitleText(statusText);
        }

        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent i = getIntent();
    if (i != null)
    {
        // Row to auto-play; -1 when the extra is absent.
        autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
        i.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // While the manager is already loading or expanding, no new request is sent; the result
    // arrives through PlaylistManagerReceiver once onStart registers it.
    if (Audio450612_PlaylistManager.isLoadingOrExpanding(this))
    {
        if (savedInstanceState == null) {
            // On a fresh launch the flag is computed from the resource arrays; a recreated
            // activity keeps the saved values.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio450612_track_types, R.array.Audio450612_track_files);
            needRefreshAction = playlistExpandable;
        }

        if (Audio450612_PlaylistManager.isExpanding(this)) {
            showRefreshMenu(); // This may do nothing if the menu hasn't been created yet
        }
    }
    else
    {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio450612_track_types, R.array.Audio450612_track_files);
        if (playlistExpandable)
        {
            needRefreshAction = true;
            // A fresh launch accepts a saved playlist up to 86400000 ms old. A recreation while
            // track info is shown or being fetched passes 0 as the maximum age instead.
            boolean isNewActivity = !showingTrackInfo && !gettingTrackInfo;
            loadPlaylist(isNewActivity ? 86400000L : 0L);
        }
        else
        {
            // Build the playlist from the resource arrays
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // The key also serves as the asset folder: onPrepareDialog prefixes asset names with
            // it and setAsRingtoneOrSound sends it as AUDIO_FOLDER.
            expander.key = "Audio450612/playlist_12";
            expander = expander.fromResources(this, R.array.Audio450612_track_files, R.array.Audio450612_track_titles, R.array.Audio450612_track_descriptions, R.array.Audio450612_track_types);
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();

            // The playlist is built synchronously here, so the adapter can be created at once.
            refreshAdapter();
        }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adContainer);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
        displayRotation = display.getRotation();

    // -1 makes applyToolbarColors use the theme colors until a swatch arrives in
    // onToolbarSwatchReady.
    applyToolbarColors(-1);
}

/**
 * Used by the receivers and the UI methods to decide whether service state belongs to this screen.
 */
private boolean isCurrentPlaylistPlaying()
{
    // True whenever the service holds a playlist with this one's id and tracks, even when paused or stopped.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
}

@Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    // Managed dialogs: onCreateDialog runs the first time an id is shown, onPrepareDialog before
    // every showing, and removeDialog forces a fresh build next time.
    switch(id) {
        case 2:
            // Kept in a field so onPrepareDialog can fill in the text and onSaveInstanceState can
            // read the scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // OK and cancel both clear the flag, so a later save no longer reports the
                    // dialog as open.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling acts only while a lookup is running: it interrupts the task,
                    // clears the pending state and removes the dialog so it is rebuilt next time.
                    if (pendingInfoTask != null)
                    {
                        pendingInfoTask.cancel(true);
                        pendingInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
    }
    return dialog;
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible)
    {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null)
        {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    }
    else
    {
        menu.removeItem(R.id.share);
    }

    // The refresh item stays only when a manager-backed list can be refreshed; a spinner requested
    // before the menu existed is started now.
    if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (startProgressWhenReady)
            showRefreshMenu();
    }
    else
    {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
}

@Override
public void onDelayedAdLoad()
{
    super.onDelayedAdLoad();

    // The ad is reloaded into the same container that onCreate used.
    LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adContainer);
}

@Override
public void onDestroy()
{
    // A running info lookup is cancelled so it cannot post into a destroyed activity.
    if (pendingInfoTask != null)
    {
        pendingInfoTask.cancel(true);
        pendingInfoTask = null;
    }
    pendingItem = null;

    // The service was already unbound in onStop; this drops the last reference to it.
    audioService = null;

    super.onDestroy();
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    String titleText;

    int itemId = item.getItemId();
    switch (itemId)
    {
        // Refresh saves the scroll position, requests a new expansion (which shows the spinner)
        // and logs the event.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(getActivityTypeForAnalytics(), "Refresh", "Audio450612");
            handled = true;
            break;

        case R.id.share:
            titleText = "";
            // Prefers the service's now-playing text when a track is prepared, adding the item's
            // URI when it is shareable. Example: title "Song" on a shareable item gives
            // listening_to("Song") followed by a space and the URI.
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0)
                {
                    if (!title.equals(getString(R.string.no_track)))
                        titleText = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable())
                {
                    if (titleText.length() > 0)
                        titleText += " ";
                    titleText += audioItem.uri;
                }
            }
            else if (playlist != null) {
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1)
                {
                    // Without a prepared service, the playlist's current item is used;
                    // buildNowPlayingText already wraps its text in listening_to.
                    titleText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (titleText.length() == 0)
                titleText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceIndex));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
            handled = true;
            break;

        case R.id.goto_current_track:
            // The current-track item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The three repeat items need a playlist and count as handled only then.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, null);
                handled = true;
            }
            break;

        // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
        // them.
        case R.id.shuffle_mode_on:
        {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(newMode, null);
            break;
        }

        case R.id.shuffle_mode_off:
        {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(newMode, null);
            break;
        }

        default:
            // do nothing
            break;
    }

    return handled || super.onOptionsItemSelected(item);
}

@Override
public void onPause()
{
    super.onPause();

    // Each pause stores the list scroll position, so refreshAdapter can restore it after a reload
    // or restart.
    saveListPosition();

    retainingInstance = false;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
    super.onPrepareDialog(id, dialog);

    // Dialog 2 is filled from the trackInfo fields. Each optional section (artist, album, year,
    // stream status, description) shows its heading, divider and text only when the text is
    // non-empty, and hides all three otherwise.
    if (id == 2) {
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title shows track_has_no_title rather than an empty line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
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
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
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
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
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
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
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
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the text height is known;
                    // earlier the ScrollView could not reach trackInfoScrollY.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }
    else if (id == 3) {
        // Dialog 3 starts the lookup for pendingItem; the listeners close it and open dialog 2
        // when done.
        final AudioItem item = pendingItem;
        if (item != null) {
            if (item.type.isLiveStream()) // Live streams get their info from the stream's status page
            {
                // A URI equal to lastBadHtml skips the fetch and opens the dialog with empty
                // metadata at once.
                if (hasHtmlChanged(item.uri))
                {
                    pendingItem = item;
                    MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                    pendingInfoTask = fetchTask;
                    fetchTask.execute(new String[] {item.uri});
                }
                else
                {
                    showTrackInfo(item, TrackMetadata.empty());
                }
            }
            else
            {
                pendingItem = item;
                // A file's artist, album and year tags fill the dialog under the track's own title.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    // The result is posted through handler, so the dialog swap and the field
                    // writes run on the main thread.
                    @Override
                    public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                        pendingInfoTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                // Files have no stream status section, and the scroll offset
                                // starts at the top for each new lookup.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };

                // Asset paths are prefixed with the playlist key when it is non-empty. Example:
                // key "Audio450612/playlist_12" and URI "a.mp3" open
                // "Audio450612/playlist_12/a.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingInfoTask = assetTask;

                    try
                    {
                        String assetName = item.uri;
                        String folder = playlist != null ? playlist.key : null;
                        if (folder != null && !"".equals(folder))
                            assetName = folder + "/" + assetName;

                        AssetFileDescriptor afd = getAssets().openFd(assetName);
                        assetTask.execute(new AssetFileDescriptor[] {afd});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingItem = null;

                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                    }
                    return;
                }

                // Other items have their tags read from the URI by StreamInfoTask.
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                pendingInfoTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
            }
        }
        else
        {
            // With no item to look up, the progress dialog is removed straight away.
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
        }
    }
}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
    // Each time the menu opens, the radio child matching the current modes is checked: SEQUENTIAL
    // maps to shuffle off and any other mode to shuffle on.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
        SubMenu shuffleMenu = shuffleItem.getSubMenu();
        if (shuffleMenu != null)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int itemResource = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem shuffleChild = shuffleMenu.findItem(itemResource);
            if (shuffleChild != null)
                shuffleChild.setChecked(true);
        }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
        SubMenu repeatMenu = repeatItem.getSubMenu();
        if (repeatMenu != null)
        {
            int itemResource = -1;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    itemResource = R.id.repeat_mode_off;
                    break;

                case ALL_TRACKS:
                    itemResource = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    itemResource = R.id.repeat_mode_single;
                    break;

                default:
                    itemResource = R.id.repeat_mode_off;
            }

            if (itemResource != -1) {
                MenuItem repeatChild = repeatMenu.findItem(itemResource);
                if (repeatChild != null)
                    repeatChild.setChecked(true);
            }
        }
    }

    return super.onPrepareOptionsMenu(menu);
}

@Override
public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults)
{
    // The request codes 1 to 3 are the ones requestPermissionThenSetAs passed to
    // requestPermissions; on a grant, the stored row is set as the matching sound type.
    switch (requestCode)
    {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }

    // The pending request is cleared after every result, granted or not.
    permissionRequestCode  = -1;
    permissionRequestType = -1;
}

@Override
protected void onRestart()
{
    super.onRestart();

    // Only manager-backed lists reload on restart: EXPANDED expands again, SAVED loads with the
    // one-day-old limit used at launch, and any other status does nothing.
    if (playlistExpandable)
    {
        AdLoader.reset();

        PlaylistStatus status = Audio450612_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(86400000L);
        }
    }
}

@Override
protected void onRestoreInstanceState(Bundle inState)
{
    super.onRestoreInstanceState(inState);
}

@Override
public void onResume() {
    super.onResume();
}

@Override
public Object onRetainCustomNonConfigurationInstance()
{
    // Marks a configuration-change recreation; onPause clears the flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle outState)
{
    super.onSaveInstanceState(outState);

    // Saved only when non-null, because onCreate treats any restored item as a lookup in progress.
    if (pendingItem != null)
        outState.putParcelable("GettingTrackInfo", pendingItem);

    outState.putString("LastBad7Html", lastBadHtml);

    // Save whether the track info dialog is showing
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the dialog is showing; otherwise the last stored value
    // is saved.
    if (showingTrackInfo && trackInfoView != null)
    {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
    }

    // Save the track info data so we can recreate it
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // Save the refresh spinner state
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
}

@Override
public void onStart()
{
    super.onStart();

    // The player type is re-read on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    Intent startIntent;

    // serviceBinding keeps a second bind from starting while the first is still connecting.
    if (!serviceBound && !serviceBinding) {
        serviceBinding = true;
        startIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this, AudioService.class);
        startIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
        bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
        // cacheBound takes bindService's return, so a failed bind is retried on the next start.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered once per start; onStop unregisters it and nulls the
    // field so the next onStart registers again.
    if (audioServiceReceiver == null)
    {
        IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED");
        filter.addAction("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED");
        filter.addAction("com.mivorio.dev710560.app877001.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null)
    {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
    }

    if (playlistManagerReceiver == null)
    {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }

    // Draws the controls from whatever service reference is held before the new connection
    // completes; onServiceConnected redraws them again.
    refreshPlayerUi();
}

@Override
public void onStop()
{
    super.onStop();

    // Saves a manager-backed list unless the manager is already saving or expanding, since an
    // expansion saves its own result.
    if (playlistExpandable && !Audio450612_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
    }

    // Cancelling stops the sync loop between items and suppresses its redraw.
    if (cacheSyncTask != null)
    {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }

    // onServiceConnected starts the blink again after onStart binds.
    stopTitleBlink();

    // Unbinds even when only binding was started, so a connection still in progress is released
    // too.
    if (serviceBound || serviceBinding)
    {
        unbindService(playerConnection);
        serviceBound = false;
        serviceBinding = false;
    }

    if (cacheBound)
    {
        unbindService(cacheConnection);
        cacheBound = false;
    }

    if (audioServiceReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }

    // These views are looked up again on next use; hideRefreshMenu also drops any spinner request
    // remembered for the menu.
    titleView = null;
    seekBar = null;
    hideRefreshMenu();
}

@Override
protected void onUserLeaveHint() {
}

@Override
protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
    // -1 means no vibrant color; the control bar keeps its background and only the text color is
    // forwarded.
    if (vibrantColor != -1)
    {
        // Set the music control bar's background color
        toolbarColor = vibrantColor;

        LinearLayout controlContainer = (LinearLayout)findViewById(R.id.music_controls);
        if (controlContainer != null)
        {
            controlContainer.setBackgroundColor(toolbarColor);
        }
    }

    applyToolbarColors(textColor);
}

private void applyToolbarColors(int textColor)
{
    // -1 asks for the toolbar theme's text color. If the theme attribute is missing,
    // activeControlColor keeps its previous value.
    if (textColor == -1)
    {
        // Get the control color from the toolbar theme
        int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            activeControlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
        }
    }
    else
    {
        activeControlColor = textColor;
    }

    // Inactive control symbol color
    inactiveControlColor = activeControlColor;

    // The inactive color is derived from the active one through the theme's secondary color;
    // without the theme attribute both stay equal.
    int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeResourceId != 0) {
        inactiveControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResourceId), activeControlColor);
    }

    // Buttons, title and times take the active color, while shuffle and repeat start with the
    // inactive one until updateShuffleIndicator and updateRepeatIndicator tint them by mode.
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null)
    {
        playButton.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null)
    {
        pauseButton.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null)
    {
        titleText.setTextColor(activeControlColor);
    }

    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null)
    {
        timeCurrent.setTextColor(activeControlColor);
    }

    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null)
    {
        prevButton.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null)
    {
        nextButton.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
        shuffleIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
        repeatIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null)
    {
        timeTotal.setTextColor(activeControlColor);
    }
}

/**
 * @param ringtoneType One of <code>RingtoneManager.TYPE_RINGTONE</code>,
 *        <code>RingtoneManager.TYPE_NOTIFICATION</code>, or
 *        <code>RingtoneManager.TYPE_ALARM</code>.
 * @return A human-presentable ringtone type name.
 */
private String getRingtoneTypeName(int ringtoneType) {
    int id;

    switch (ringtoneType)
    {
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            // Every caller in this class passes one of the three RingtoneManager constants, so
            // this throw is not reached from here.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(id);
}

private String buildNowPlayingText(AudioItem audioItem)
{
    String infoText = "";

    // Builds "title (album, artist, year)" with only the non-empty parts, then adds the URI for
    // shareable items. Example: title "T", album "A", year "Y", no artist gives "T (A, Y)". With
    // no title the URI alone is used, without parentheses or a second URI.
    if (audioItem != null)
    {
        String title = audioItem.title;
        if (title == null || title.length() <= 0)
        {
            String nowPlaying = audioItem.uri;
            if (nowPlaying != null && nowPlaying.length() > 0)
            {
                infoText = audioItem.uri;
            }
        }
        else
        {
            infoText = title;

            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean useAlbum = album != null && album.length() > 0;
            boolean useArtist = artist != null && artist.length() > 0;
            boolean useYear = year != null && year.length() > 0;

            if (useAlbum || useArtist || useYear) {
                infoText += " (";

                if (useAlbum) {
                    infoText += album;
                    if (useArtist) {
                        infoText += ", " + artist;
                    }
                    if (useYear) {
                        infoText += ", " + year;
                    }
                } else {
                    if (useArtist) {
                        infoText += artist;
                        if (useYear) {
                            infoText += ", " + year;
                        }
                    } else {
                        if (useYear) {
                            infoText += year;
                        }
                    }
                }
                infoText += ")";
            }

            if (audioItem.isShareable())
            {
                if (infoText.length() > 0)
                    infoText += " ";
                infoText += audioItem.uri;
            }
        }
    }

    // Non-empty infoText is wrapped in the listening_to string; an empty one is returned as is.
    return infoText.length() > 0 ? getString(R.string.listening_to, infoText) : "";
}

private void setAsRingtoneOrSound(int index, int ringtoneType) {
    // Checks run in order: storage mounted, playlist present, valid row, item found. Live streams
    // are refused for any type, and the ringtone type is refused on devices without telephony.
    if (isExternalStorageMounted())
    {
        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index))
                audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                }
                else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The work is done by SetRingtoneService, which gets the item, the playlist
                    // key as folder and the type; its outcome comes back as RINGTONE_SET or ERROR
                    // broadcasts.
                    Intent params = new Intent(this, SetRingtoneService.class);
                    params.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", audioItem);
                    params.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
                    params.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(params);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    else
    {
        String typeName = getRingtoneTypeName(ringtoneType);
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
    }
}

private void requestPermissionThenSetAs(int permissionCode, int type) {
    // Stored first because the permission result arrives later in onRequestPermissionsResult,
    // which reads the row from permissionRequestType; the code doubles as the request code.
    permissionRequestCode = permissionCode;
    permissionRequestType = type;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
        // Permission not granted, request from user
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            String message = getString(R.string.file_save_permission_request);
            // The rationale's OK requests the permission, while its Cancel or a dismissal clears
            // the pending request.
            showPermissionRationale(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request from user
                            ActivityCompat.requestPermissions(Audio450612.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Don't request a permission
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
            });
        }
        else
        {
            // Request from user
            ActivityCompat.requestPermissions(Audio450612.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        }
    }
    else
    {
        // Permission already held: act now and clear the pending request.
        switch (permissionRequestCode)
        {
            case 1:
                setAsRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }
}

private void showPermissionRationale(String message,
DialogInterface.OnClickListener handler,
DialogInterface.OnCancelListener cancelHandler)
{
    // The same listener serves both buttons and tells them apart by the which argument.
    new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, handler)
    .setNegativeButton(android.R.string.cancel, handler)
    .setOnCancelListener(cancelHandler)
    .create()
    .show();
}

private boolean canWriteSettings() {
    // Check for permission to write settings (ringtone, notification, alarm)
    boolean canWriteSettings = true;
    // Below API 23 (M) writing settings needs no runtime grant, so the method returns true there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        if (!Settings.System.canWrite(this))
            canWriteSettings = false;
    }

    return canWriteSettings;
}

private void showWriteSettingsRationale(int permissionCode, final int type) {
    // Stored so onActivityResult can resume the request after the settings screen returns with
    // code 50.
    permissionRequestCode = permissionCode;
    permissionRequestType = type;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionRationale(message, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // Open the system settings screen for this app
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Opens the write-settings page for this application's package; any button
                    // other than OK clears the pending request.
                    settingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
                    startActivityForResult(settingsIntent, 50);
                    break;

                default:
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                    break;
            }
        }
    },
    new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Don't request a permission
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    });
}

private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    // Only MEDIA_MOUNTED counts; read-only or other states report false.
    boolean authorized = Environment.MEDIA_MOUNTED.equals(state);
    return authorized;
}

private boolean isCellularPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // Only PHONE_TYPE_NONE counts as no phone. Example: a device that reports NONE gets false,
    // which hides the ringtone entry and refuses ringtone requests.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

private void savePlaylist() {
    // Set up the intent
    Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.action.SAVE", null, this, Audio450612_PlaylistManager.class);
    // The playlist goes through a static, so it must be set before startService; the manager runs
    // later and reads it then.
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450612_playlist.json");

    // The playlist is handed over via a static in Audio450612_PlaylistManager
    Audio450612_PlaylistManager.setCurrentPlaylist(playlist);

    // Kick it off
    startService(intent);
}

private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio450612_PlaylistManager.class);

    // The manager is seeded with an empty playlist carrying key, modes and owner class, while the
    // resource ids travel as extras for it to expand.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio450612/playlist_12";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio450612_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450612_track_files);
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450612_track_titles);
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450612_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450612_track_types);
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450612_playlist.json");
    // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch does not
    // call savePlaylist.
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // Kick it off
    startService(intent);

    // Shown after the request is sent; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it
    // again.
    showRefreshMenu();
}

private void loadPlaylist(long maxAgeMilliseconds) {
    // Set up the intent
    Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450612.PlaylistManager.action.LOAD", null, this, Audio450612_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450612_playlist.json");
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers an
    // expansion.
    intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

    // Kick it off
    startService(intent);
}

private void showRefreshMenu() {
    // With no menu yet, the request is only remembered; onCreateOptionsMenu starts the spinner
    // when the item appears.
    startProgressWhenReady = true;
    if (refreshMenuItem != null)
    {
        MenuItemCompat.expandActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }
}

private void hideRefreshMenu() {
    if (refreshMenuItem != null)
    {
        MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
}

private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
        // Posted on the seek bar each second while the service plays, and not rescheduled once it
        // stops playing.
        if (audioService != null && seekBar != null)
        {
            int currentPosition = audioService.getPosition();
            // A position of -1 shows "0:00" as the time.
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    }
};

private void refreshAdapter() {
    if (recyclerView == null)
        return;

    // The first call creates the adapter with this activity as all three listeners; later calls
    // only swap the playlist.
    if (recyclerView.getAdapter() == null) {
        RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio450612);
        recyclerView.setAdapter(adapter);
    }
    else
    {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setPlaylist(playlist);
    }

    // The scroll position stored by saveListPosition is reapplied after each swap.
    restoreListPosition();

    if (playlist != null && audioService != null)
    {
        boolean playlistsAreSame = false;
        if (autoPlayTrackIndex >= 0)
        {
            playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
            // Precedence makes this "stopped, or paused on another list", the same rule
            // onServiceConnected uses, so a track paused on this list is not replaced.
            if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame)
            {
                playTrack(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame)
            {
                playTrack(0);
            }

            autoPlayPending = false;
        }
    }
}


private void restoreListPosition() {
    // getPreferences uses this activity's own file, separate from getPrefs; the default row is 0.
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
        int index = settings.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(index);
    }
}

private void saveListPosition() {
    if (layoutManager != null)
    {
        // The first fully visible row is stored; NO_POSITION, for example with an empty list,
        // stores 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        // Save the position in the preferences
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    // The player state name and current track index are stored with the row;
                    // commit writes synchronously.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }
}

    @Override
    public void onItemClick(int index)
    {
        // Negative positions are ignored.
        if (index < 0)
            return;

        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio450612");
    }

    private void playTrack(int index)
    {
        // The index is set first, so the row highlight moves even when no service is bound yet.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Get the track info
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(index);
        // Playing needs both the adapter's item and a bound service; without them only the index
        // change above takes effect.
        if (audioItem != null && this.audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", index);
            startService(intent);

            // titleView is cleared so the next setTitleText looks the view up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // The play intent also serves to rebind when the connection was lost; otherwise
                // the controls are redrawn right away.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    private void refreshPlayerUi() {
        // Make sure the seek bar is the right one
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Controls are live only when the service holds this list. Otherwise the else branch
            // disables the seek bar, zeros the times, shows no_track and stops the blink.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text was set, or it
                    // shows no_track, so an error message in the title survives a redraw.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time text follows
                        // the drag whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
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

                // audioService is non-null here because the branch condition checked it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist. If the service holds a playlist
        // with a different id or tracks, the method returns before handing anything over, and that other
        // playlist keeps playing untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkIntegrity();
                // When matches reports the service's playlist as the one this activity held
                // until now, the index search is skipped. The state copy and the hand-over below
                // still run.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's index is kept when it points at the service's current item.
                    // Otherwise the item is searched in the new list by identity, then by URI.
                    // Example: service current item found at row 5 of the new list makes 5 the new
                    // current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's player state is copied so the rows show the right playing or
                // paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    boolean isCachedFileAvailable(String fileName)
    {
        // False without a cache service or with a null or empty key. Otherwise it checks that the
        // track's file exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
{
    // Cleared before posting, so the progress dialog's cancel handler no longer acts on a finished
    // lookup.
    pendingInfoTask = null;
    pendingItem = null;

    if (handler != null)
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                String shoutcast;
                // TrackMetadata.empty() is compared by identity and treated like no data: the
                // plain title and an empty status block.
                if (metadata != null && metadata != TrackMetadata.empty())
                {
                    String newline = System.getProperty("line.separator");
                    // A non-empty song title is placed under the item title after a blank line.
                    if (metadata.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                    else
                        trackInfoTitle = item.title;

                    // Five lines: online when status is non-zero and offline otherwise, then
                    // current and unique listeners, peak, maximum and bitrate.
                    shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                    shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                    shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                    shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                    shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }

                trackInfoShoutcast = shoutcast;
                // Streams have no file tags, so artist, album and year are cleared and their
                // sections hide.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY  = 0;
                showingTrackInfo = true;
                showDialog(2);

                // A failed fetch (null) marks this URI, so the next request skips the fetch.
                if (metadata == null && hasHtmlChanged(item.uri))
                    lastBadHtml = item.uri;
            }
        });
}

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText)
    {
        // The activity's list is shuffled when SHUFFLE is chosen; choosing SEQUENTIAL only changes
        // the mode field here.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // See if we have the same playlist as the service
                boolean haveSamePlaylist = false;
                // When the service shares this list or already has its order, it is not shuffled a
                // second time. Example: after onServiceConnected adopted the service's object, the
                // shuffle above already reordered it, so hasSameOrder is true.
                if (playlist != null)
                    haveSamePlaylist = servicePlaylist.hasSameOrder(playlist);
                if (!haveSamePlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The choice is stored under PLAYLIST_MODE, which loadShuffleModePref reads, so it
        // outlives the playlist.
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and so show no toast.
        if (messageText != null && messageText.length() > 0)
            showToast(messageText);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText)
    {
        // The service is set through its own setter, the activity's playlist through the field;
        // both are updated even when they are different lists.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored under REPEAT_MODE, the key loadRepeatModePref reads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0)
            showToast(messageText);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of the two buttons is visible; pause shows only while playing this screen's
        // playlist.
        boolean showing = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showing ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showing ? View.VISIBLE : View.GONE);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // ONE_TRACK has its own icon, while ALL_TRACKS uses the same icon as OFF and differs
            // only by the active tint.
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // SHUFFLE only changes the tint and keeps whatever icon is set; SEQUENTIAL and any
            // other mode reset the icon and use the inactive tint.
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text)
    {
        // One Toast is reused, so quick toggles replace the text instead of queueing several
        // toasts.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

private void setTitleText(String text)
{
    // statusText is updated even when the view is missing, so later comparisons and saved state
    // still see the text.
    statusText = text;

    if (titleView == null)
        titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
        titleView.setText(text);
}

private void setCurrentTimeText(String text)
{
    if (currentTimeView == null)
        currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
        currentTimeView.setText(text);
}

private void setTotalTimeText(String text)
{
    if (totalTimeView == null)
        totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
        totalTimeView.setText(text);
}

private void stopTitleBlink()
{
    // Nothing happens until the current-time view has been looked up; the blinker is stopped and
    // the time left visible.
    if (titleBlinker != null && currentTimeView != null)
    {
        titleBlinker.stop();

        // Leave the time visible
        currentTimeView.setVisibility(View.VISIBLE);
    }
}

    private boolean hasHtmlChanged(String html)
    {
        // False for null and for the URI of the last failed fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    private static String buildEventName()
    {
        // Returns "audio_event" on every call.
        return "Audio".toLowerCase() + "_event";
    }
}
