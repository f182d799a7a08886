/*
 * Drives a playlist screen. It builds or loads the track list, shows it in a RecyclerView, and
 * passes play, pause, seek, shuffle, repeat, share and ringtone actions to a bound AudioService,
 * while a bound AudioCacheService tracks downloads. onCreate inflates the controls and either
 * builds the list from resource arrays or asks Audio450596_PlaylistManager to load it. onStart
 * binds both services and registers three local broadcast receivers; onStop saves, unbinds and
 * unregisters them. Many methods share the playlist and audioService fields, and results from the
 * manager and the player come back as broadcasts that refresh the rows, seek bar and title.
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
import android.content.pm.PackageManager;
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for the adapter, so refreshPlaylistView passes this three times when it
 * creates the PlaylistAdapter.
 */
public class Audio450596 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request codes for the storage permission prompt. onRequestPermissionsResult maps each of the
	 * first three back to a RingtoneManager type before calling setAsRingtone.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * This code does not come back through onRequestPermissionsResult. It returns through
	 * onActivityResult from the system write-settings screen that requestWriteSettingsThenSet
	 * opens.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Context menu group IDs. onCreateContextMenu puts one of these in the group ID and the row
	 * position in the item ID, and onContextItemSelected switches on the group.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;

	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Group IDs for the cache and playback actions that onContextItemSelected handles alongside
	 * the ones above.
	 */
	private static final int CONTEXT_MENU_PRELOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_PRELOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_ALT = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Managed dialog IDs for showDialog, onCreateDialog and onPrepareDialog. Preparing the
	 * retrieving dialog starts the info fetch, and when the fetch returns that dialog is replaced
	 * by the info dialog.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int RETRIEVING_TRACK_INFO_DIALOG = 3;

	private static boolean debug = true;
	/**
	 * Static, so every instance of this activity shares one checker, which isParentReachable
	 * queries.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
	 * the first bind completes, so callers test it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Set from the return value of bindService in onStart, which is before the connection callback
	 * arrives. onStop unbinds only when it is set.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so it never runs
	 * without a cache connection having been made.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content of the track info dialog. Each string and the description scroll offset are saved in
	 * onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after
	 * recreation.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the retrieving dialog is up, and
	 * it is saved as a parcelable so onCreate can tell that a fetch was running.
	 */
	AudioItem pendingItem;
	/**
	 * The fetch task currently running, whichever kind onPrepareDialog chose. It is cancelled when
	 * the retrieving dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask loadingTask;
	/**
	 * URI of the last live stream whose metadata fetch gave null. hasNewBadHtml compares against
	 * it so the same stream is not fetched again, and volatile makes a write from one thread
	 * visible to the others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources call for expansion through the playlist manager. It decides
	 * whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh starts track 0 if the player is free;
	 * both paths then clear it. onCreate sets it to false.
	 */
	private boolean needsRefresh;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem exists only when needRefreshAction is set. progressStartPending remembers a
	 * request to show progress made before the menu was created, and onCreateOptionsMenu applies
	 * it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStartPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistCacheMonitor metadataTask;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int themeColor = -1;
	/**
	 * Permission flow state: the request code and list position waiting for a permission or
	 * settings result. Both are -1 when nothing is pending, and they are reset once the action
	 * runs or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * showToast reuses this one toast and only changes its text, so a new message replaces the one
	 * showing instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tints for enabled and disabled controls, in ARGB. Both start as the same mostly opaque
	 * white, and applyToolbarColor recomputes them from the toolbar theme.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection callbacks. bindRequested marks a bindService call that
	 * has not been undone, so onStart does not bind twice and onStop still unbinds when the
	 * connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context menu. Only shareAllowed and shareMenuShown start true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * The visibility the next blink tick applies to the current-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on that thread
	 * and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. The first
	 * service connection or list refresh that has both a list and a service uses it and resets it
	 * to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it reconciles the two playlists. If the service
	 * already holds an equal, non-empty list, the activity adopts the service's object so both
	 * work on one instance. If the service holds no list or an empty one, the activity's list is
	 * handed over.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist reconcile, so it sees the service's list as it was at bind
			// time. The later refresh paths call it again.
			updateSeekBar();

			// When this list is paused in the service, the current-time label starts blinking, as
			// the Paused broadcast does.
			if( audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinker();
			}

			//attach song list
			if(playlist != null && audioService != null){

				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0){
					// Adopting the service's object means changes the service makes to order and
					// current index are visible here without another copy.
					if(playlist.isSameAs( servicePlaylist )){
						playlist = servicePlaylist;
						// Every path that hands the service a playlist resets startPosition to 0 and
						// clears auto-play, so attaching a list does not by itself start a
						// track.
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );

						// tell the adapter to start using this playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null){
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no list or an empty one, so this activity's list becomes the
					// service's list.
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
				}

				// sameList is read after the reconcile above, so it compares against whatever the
				// service now holds. Playback may start only when the service is stopped, or is
				// paused on another list. Example: service paused on this same list and
				// autoPlayTrack 2 gives canPlay false, so nothing starts and autoPlayTrack is
				// still cleared.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
				// An explicit auto-play index wins over needsRefresh. Both are cleared whether or
				// not playback starts, so a later reconnect does not retry.
				if(autoPlayTrack>=0){
					if(canPlay){
						playTrack(autoPlayTrack);
					}
					autoPlayTrack=-1;
					needsRefresh = false;
				}
				else if (needsRefresh) {
					if(canPlay){
						playTrack(0);
					}
					needsRefresh = false;
				}
			}

			// may have received settings while not connected to the service
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it opens the shared cache file, calls
	 * mergeAndDelete with the per-activity file name, and then starts CacheSyncTask, so the task
	 * only ever runs after the cache service has been attached.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			cacheService.openFile( "audio_cache.dat" );
			cacheService.mergeAndDelete( "Audio450596_cache.dat" );

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio450596.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The connection is gone, so the cache monitor reference is dropped with it.
			metadataTask = null;
		}
	};

	/**
	 * Used to flash current time display while paused
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label's visibility. blinkVisible starts false, so the first tick
			// of a fresh activity hides the label.
			if( currentTimeText != null ) {

				currentTimeText.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, and reposts itself each time. Once isPlaying
	 * turns false the chain ends, and only updateSeekBar starts a new one.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar!=null) {
					int currentPosition = audioService.getPosition();

					// -1 means the service has no position. The bar still gets -1, which a SeekBar
					// clamps to its minimum, and the label shows 0:00.
					if(currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(formatTime(currentPosition));
					}
					else{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)"; a shareable
	 * item appends a space and its URL. An untitled item uses its URL alone. Non-empty text is
	 * wrapped in R.string.listening_to; otherwise the result is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String titleText = "";
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;

		if(item != null){
			String title = item.title;
			if(title != null && title.length()>0) {
				String artist = item.artist;
				hasArtist = artist != null && artist.length() > 0;

				String album = item.album;
				hasAlbum = album != null && album.length() > 0;

				String year = item.year;
				hasYear = year != null && year.length() > 0;

				titleText = title;

				// Only the fields present are joined. Example: title "Song" with only album "B"
				// gives "Song (B)". A title with no artist, album or year gets no parentheses at
				// all.
				if(hasArtist || hasAlbum || hasYear) {
					titleText += " (";
					if (hasArtist) {
						titleText += artist;
						if(hasAlbum){
							titleText += ", "+album;
						}
						if(hasYear){
							titleText += ", "+year;
						}
					}
					else if(hasAlbum){
						titleText += album;
						if(hasYear){
							titleText += ", "+year;
						}
					}
					else if(hasYear){
						titleText += year;
					}
					titleText += ")";
				}

				// The shareable URL is appended only to titled items. An untitled item already
				// shows its URL through the branch below.
				if(item.isShareable()){
					if(titleText.length()>0){
						titleText += " ";
					}
					titleText += item.uri;
				}
			}
			else {
				String url = item.uri;
				if(url != null && url.length()>0){
					titleText = item.uri;
				}
			}
		}

		// A null item, or one with neither title nor URL, yields an empty string. Both share paths
		// replace that with the listening_to text built from the app name.
		return titleText.length() > 0 ? getString( R.string.listening_to, titleText ) : "";
	}

	/**
	 * Runs a ringtone, notification or alarm assignment behind the external storage permission.
	 * The code and index are recorded first because a permission request answers later through
	 * onRequestPermissionsResult, which reads pendingTrackIndex. When the permission is already
	 * granted, the assignment runs at once and the pending state is cleared.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a dialog explains first. OK makes the real
			// request using pendingRequestCode, while Cancel or dismissing the dialog abandons the
			// request and clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Audio450596.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								}
								else {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// No rationale is needed, so the request goes out directly and its result arrives in
			// onRequestPermissionsResult with the same code.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Only the three sound codes act here. Any other code falls through, and the pending state
		// is cleared either way.
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				setAsRingtone( position, RingtoneManager.TYPE_RINGTONE );
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				setAsRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case REQUEST_ALARM_PERMISSION:
				setAsRingtone( position, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to read the saved playlist file, passing maxAgeMilliSecs as the age
	 * limit extra. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent loadIntent = new Intent("com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.action.LOAD",null,this,Audio450596_PlaylistManager.class);
		loadIntent.putExtra( "com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450596_playlist.json");
		loadIntent.putExtra( "com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Fills the info dialog fields for a live stream or for a lookup that produced no tags.
	 * Artist, album and year are set to empty on every path, so onPrepareDialog hides those rows.
	 * The description always comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		// Compared by reference with the object TrackMetadata.empty() returns; that object is
		// handled like null.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
			// then "Tune". An empty song title leaves just "Radio".
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// Builds five lines: status, current and unique listeners, peak, maximum, and bitrate.
			// A status of 0 reads as offline and any other value as online.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task references at once, then posts the dialog swap to the main-thread handler,
	 * so removeDialog and showDialog run on the UI thread whichever thread calls this.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		loadingTask = null;
		pendingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current drawable
	 * and uses the active tint, and any other mode gets the inactive look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(button != null) {
			int colorId;

			switch(mode){
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = inactiveColor;
					break;
				case SHUFFLE:
					colorId = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a mode to the local list and to the service's list, redraws the button, and stores
	 * the mode name under PLAYLIST_MODE. From then on getShuffleModeOrDefault returns the stored
	 * value rather than reading the list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null){
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The list is reshuffled on every switch to SHUFFLE, so choosing it again reorders
				// again.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if(audioService != null){
			servicePlaylist = audioService.getPlaylist();
		}

		if(servicePlaylist != null){

			servicePlaylist.shuffleMode = mode;

			// The service list is not reshuffled when it already has the local list's order, for
			// example when both are the same object that was just shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator( mode );

		SharedPreferences prefs = getAppPreferences();
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				// commit writes synchronously, so a getShuffleModeOrDefault call right after this
				// already sees the new value.
				editor.commit();
			}
		}

		if( message != null && message.length()>0 ) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
	 * the active tint, and ALL_TRACKS the plain icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

		if(view != null) {
			int colorId;

			switch(mode){
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					colorId = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service, then the local list, then the button, and stores it under
	 * REPEAT_MODE. The toast appears only for a non-empty message, so menu selections pass null
	 * and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if(audioService != null){
			audioService.setRepeatMode(mode);
		}

		if(playlist != null){
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAppPreferences();
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if( message != null && message.length()>0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons, so it must check which button was pressed. Back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service is
	 * on this list; otherwise play shows. The buttons are found lazily and cached in fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean hasTrack = isPlaying && isPlaylistActive();

		if(playButton == null) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if(playButton != null) {
			playButton.setVisibility( hasTrack ? View.GONE : View.VISIBLE );
		}

		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if(pauseButton != null) {
			pauseButton.setVisibility( hasTrack ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * True only when the cache service is connected, the URI is non-empty, and a file exists at
	 * the path the service gives for it. A null or empty URI returns false without calling the
	 * service.
	 */
	private boolean isCachedOnDisk(String uri) {
		return cacheService != null && uri != null && uri.length()>0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * True when uri differs from the last URI whose metadata fetch failed. A null uri gives false,
	 * which makes onPrepareDialog show the item without fetching.
	 */
	private boolean hasNewBadHtml(String uri) {
		return uri != null && !uri.equals( lastBadHtml );
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Used when canWriteSystemSettings is false. It records the pending action and, on OK, opens
	 * the system write-settings screen for this package. onActivityResult checks again and moves
	 * on to the storage step with the recorded code and index.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						}
						else {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded or expanded list to the service while keeping the playing track
	 * selected. If the service holds a different object whose content differs, the method returns
	 * without handing anything over. If the content matches, the new list's index is carried over,
	 * and the new list also takes the service's player state.
	 */
	private void mergePlaylist(Playlist newPlaylist) {

		if(audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();
			if( servicePlaylist != null){
				Playlist.checkIntegrity();

				// matches is the object test; isSameAs compares content. If the service
				// already holds this exact object, there is no index to carry over.
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)){
						// Different content: the service keeps its own list. The caller's
						// playbackActive check then decides whether the service gets the new one.
						return;
					}

					int newPosition = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it still points at the
					// service's current item. Example: index 3 while the current item now sits at
					// 5 in the new list; areSame fails, indexOf finds 5, and 5 becomes the new
					// list's index.
					if(newPosition == -1 || !AudioItem.areSame( servicePlaylist.getItem( newPosition), audioService.getCurrentItem() )) {

						// the service position doesn't match its current item, so locate the item in the new list
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newPosition = newPlaylist.indexOf( currentItem );
							// When the object lookup fails, the URI is searched instead. If that
							// also fails, -1 does not pass isValidIndex and the loaded index is
							// left unchanged.
							if (newPosition == -1) {
								newPosition = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else{
							newPosition=-1;
						}
					}

					if( newPlaylist.isValidIndex(newPosition) ){
						newPlaylist.setCurrentIndex(newPosition);
					}
				}

				// Reached both when the service holds this same object and when the contents only
				// match, so the state is copied in either case.
				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service has no list at all, which hands it this one.
			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}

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

	/**
	 * -1 means use the text colour of the toolbar theme; any other value is used directly. The
	 * inactive colour is derived from the active one through the toolbar theme when one exists,
	 * and otherwise equals it. onCreate passes -1, and onToolbarSwatchReady later passes the
	 * swatch text colour.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
	 * TYPE_RINGTONE a device with telephony. The first failure shows a long toast and stops. On
	 * success SetRingtoneService receives the item, the playlist key as the folder, and the type.
	 */
	private void setAsRingtone(int position, int type){
		if( isStorageMounted() ) {
			if( playlist != null ){

				AudioItem item = null;
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if(item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText( this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG ).show();
						return;
					}
					if(!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE){
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
					intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				return;
			}
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}
		Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG ).show();
	}

	private void setTotalTime(String totalTimeString) {
		if(totalTimeText == null){
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeText != null){
			totalTimeText.setText(totalTimeString);
		}
	}

	/**
	 * Selects the position in the local list. Then, if the adapter has an item there and the
	 * service is connected, it gives the service this list and sends a play intent with the index.
	 * Nothing is sent while audioService is null.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if( selectedItem != null && audioService != null ) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay( false );

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes updateSeekBar treat the title as unset, so the new
			// track's now-playing text replaces the old one.
			trackTitleView = null;

			// If the service is not yet bound, the same intent is used to bind, and updateSeekBar
			// waits for onServiceConnected to call it.
			if( !serviceBound ) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void setCurrentTime(String currentTimeString) {
		if(currentTimeText == null){
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeText != null){
			currentTimeText.setText(currentTimeString);
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
	 * callers pass only the three sound types.
	 */
	private String getSoundTypeLabel(int type) {
		int soundTypeLabel;
		switch(type){
			case RingtoneManager.TYPE_ALARM:
				soundTypeLabel = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				soundTypeLabel = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeLabel = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(soundTypeLabel);
	}

	/**
	 * statusText is kept even when the view cannot be found. updateSeekBar and the broadcast
	 * handler compare it with no_track, and it is saved across recreation.
	 */
	private void setTrackTitle(String title){
		statusText = title;

		if(trackTitleView == null){
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null){
			trackTitleView.setText( title );
		}
	}

	/**
	 * Builds a playlist with the current modes but no resource arrays, publishes it through the
	 * manager's static setCurrentPlaylist, and asks the manager service to fill it from the track
	 * arrays and save it to the JSON file. The result arrives as PLAYLIST_EXPANDED or as an ERROR
	 * broadcast with ERROR_EXPANDING, and both hide the progress shown here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio450596_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio450596/playlist_4";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.ownerClassName = getClass().getName();
		Audio450596_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450596_track_files);
		expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450596_track_titles);
		expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450596_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450596_track_types);
		expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450596_playlist.json");
		expandIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and swaps the list into it afterwards, then restores
	 * the saved scroll position. It then applies the same auto-play rule as onServiceConnected, so
	 * whichever of the list and the service arrives second starts the pending track.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio450596));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on another list.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With neither auto-play nor refresh pending, it returns before needsRefresh is
				// touched.
				if (!needsRefresh) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			needsRefresh = false;
		}
	}

	/**
	 * Preferences opened by a fixed name, so any activity using the same name shares them; they
	 * hold REPEAT_MODE and PLAYLIST_MODE. The scroll position uses getPreferences instead, which
	 * is private to this activity.
	 */
	private SharedPreferences getAppPreferences(){
		return getSharedPreferences( "com.mivorio.dev710560.app877001.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Prefers the stored mode. loadSavedRepeatMode gives OFF when nothing is stored and null only
	 * when getAppPreferences returns null, so the fallbacks to the list, the service and OFF apply
	 * only in that case.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();

		if(mode == null){
			if(playlist != null){
				mode = playlist.repeatMode;
			}
			else if(audioService != null){
				mode = audioService.getRepeatMode();
			}
			else{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();

		if(mode == null){
			if(playlist != null){
				mode = playlist.shuffleMode;
			}
			else if(audioService != null){
				mode = audioService.getShuffleMode();
			}
			else{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode name.
	 * setRepeatMode writes only mode.name(), which keeps the two in step.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode(){
		SharedPreferences prefs = getAppPreferences();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ))
				: null;
	}

	/**
	 * As with repeat mode, an unknown PLAYLIST_MODE string makes valueOf throw. An absent key
	 * gives SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode(){
		SharedPreferences prefs = getAppPreferences();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ))
				: null;
	}

	/**
	 * Scrolls to the index saveListPosition stored under listIndex, or to 0 when none has been
	 * stored yet.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if( prefs != null ) {
			int listIndex = prefs.getInt( "listIndex", 0 );

			if (layoutManager != null) {
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}

	/**
	 * Saves the list position and playback state into the activity preferences.
	 */
	private void saveListPosition() {

		// Stores the first fully visible row. NO_POSITION, for example with an empty list or no
		// row fully on screen, is stored as 0.
		if( layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();

				if( editor != null ) {
					editor.putInt( "listIndex", firstVisiblePosition );

					if( playlist != null ) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if(seekBar == null){
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// true when the service is bound and playing this activity's playlist
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}

	/**
	 * Below API 23 there is no runtime grant for writing system settings, so it counts as allowed.
	 */
	private boolean canWriteSystemSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as not a phone,
	 * and that blocks ringtone assignment.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinker() {
		if(blinker != null){
			blinker.start();
		}
	}

	private static boolean isStorageMounted(){
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view while a load or expansion runs.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else {
			// the menu isn't ready yet, so show it once it is created
			progressStartPending = true;
		}
	}

	/**
	 * Clears progressStartPending even when there is no menu item, so a later onCreateOptionsMenu
	 * does not expand the item again.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Resyncs the player controls with the service; it is called on connection, on start, after
	 * play requests and on Playing broadcasts. When the service plays this list it enables the
	 * bar, shows the times for a prepared track, and starts the one-second updater while playing.
	 * Otherwise it disables and zeroes everything, shows no_track and stops the blinking.
	 */
	private void updateSeekBar() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null) {
			if (audioService != null && isPlaylistActive()) {

				seekBar.setEnabled(true);

				if(audioService.isPrepared()){

					// The bar's range is the track duration, so progress values are the same
					// positions the service reports and accepts in seekTo.
					seekBar.setMax( audioService.getDuration() );

					// The title is only overwritten when it is unset or still shows no_track, so
					// text from a NOW_PLAYING_TEXT_CHANGED broadcast is kept.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals( getString( R.string.no_track ) )) {

						setTrackTitle( audioService.getNowPlayingText() );
					}

					String currentTimeString;
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress( currentPosition );
						currentTimeString = TimeFormatter.format(currentPosition);
					}
					else{
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						// Starts the progressUpdater polling chain.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. Seeks are sent only for user drags and
				// only when this list is the service's, but the time label follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo( progress );
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons( audioService.isPlaying());
				return;
			}

			//service not bound or wrong playlist bound
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons( false );
			setCurrentTime( "0:00" );
			setTotalTime( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );

			resetCurrentTimeView();

			// Redraws the rows after the player was found not to be on this list.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The list is published through the manager's static setCurrentPlaylist before the save
	 * starts, because the intent carries only the file name. Completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.action.SAVE", null,
				this, Audio450596_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", "Audio450596_playlist.json");
		Audio450596_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Both buttons are drawn from the stored modes, not from the list's fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator( getShuffleModeOrDefault() );
		updateRepeatIndicator( getRepeatModeOrDefault() );
	}

	/**
	 * Stops the current time display blinking and makes it visible.
	 */
	private void resetCurrentTimeView() {
		if( blinker != null && currentTimeText != null ) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as NO_POSITION from a row that is no longer bound, are ignored.
	 */
	@Override
	public void onItemClick(int position){
		if(position < 0){
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent( "Audio", "Play", "Audio450596");
	}

	/**
	 * Each item uses the action as group ID and the row position as item ID. Track info needs a
	 * non-null item, ringtone also needs a device with telephony, and each of the other actions
	 * needs its allowed flag.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position){
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneDevice()) {
				contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio450596_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return from the write-settings screen. If the permission is now granted and an action is
	 * pending, the flow continues to the storage step; otherwise the pending action is dropped.
	 * Every result still reaches the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == REQUEST_WRITE_SETTINGS_PERMISSION ) {
			if( canWriteSystemSettings() ) {
				if( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		if( v != null ) {

			switch(v.getId() ){

				case R.id.play:{
					// Play hands the service this list and starts from the list's current index,
					// or 0 without a list, with player type 0, even when the service was on
					// another list.
					if(audioService != null) {

						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
						intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
						startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent( "Audio", "Play", "Audio450596");
					}
				} break;

				case R.id.pause:{
					if(audioService != null) {
						startService(new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ));
					}
				} break;

				case R.id.stop:{
					if(audioService != null) {
						startService(new Intent( audioService.getStopAction(), null, this, audioService.getClass() ));
					}
				} break;

				case R.id.prev: {
					// When the service plays this list, previous and next go to the service.
					// Otherwise only the local selection moves and the rows are redrawn.
					if(isPlaylistActive()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else if(playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				} break;

				case R.id.next: {
					if(isPlaylistActive()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if(playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				} break;

				case R.id.indicator_shuffle: {
					// toggle the shuffle mode
					if(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL){
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				} break;

				case R.id.indicator_repeat: {
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored
					// mode.
					Playlist.RepeatMode mode = getRepeatModeOrDefault();

					switch(mode){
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
				} break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){

		int position = item.getItemId();
		// The item ID carries the list position set in onCreateContextMenu; the group ID carries the
		// action.
		if(position == RecyclerView.NO_POSITION){
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info only shows the managed retrieving dialog. The fetch itself starts in
		// onPrepareDialog, which reads pendingItem.
		if(groupId == CONTEXT_MENU_TRACK_INFO){
			if(playlist != null ) {
				AudioItem trackItem = playlist.getItem( position );
				if(trackItem != null) {
					pendingItem = trackItem;
					showDialog( RETRIEVING_TRACK_INFO_DIALOG );
				}
			}
			return true;
		}

		switch(groupId){
			// Ringtone, notification and alarm follow one path: the write-settings grant first if
			// it is missing, then the storage permission, then setAsRingtone.
			case CONTEXT_MENU_RINGTONE:
				if(ringtoneAllowed) {
					if (canWriteSystemSettings()) {
						requestStoragePermissionThenSet( REQUEST_RINGTONE_PERMISSION, position );
					}
					else{
						requestWriteSettingsThenSet( REQUEST_RINGTONE_PERMISSION, position );
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if(notificationAllowed) {
					if (canWriteSystemSettings()) {
						requestStoragePermissionThenSet( REQUEST_NOTIFICATION_PERMISSION, position );
					}
					else{
						requestWriteSettingsThenSet( REQUEST_NOTIFICATION_PERMISSION, position );
					}
				}
				break;
			case CONTEXT_MENU_ALARM:
				if(alarmAllowed) {
					if (canWriteSystemSettings()) {
						requestStoragePermissionThenSet( REQUEST_ALARM_PERMISSION, position );
					}
					else{
						requestWriteSettingsThenSet( REQUEST_ALARM_PERMISSION, position );
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if(shareAllowed) {
					Intent sendIntent = null;

					if (playlist != null) {

						AudioItem item1 = playlist.getItem(position);
						if(item1 != null) {
							// An item that yields no text falls back to listening_to with the app
							// name.
							String shareText = buildNowPlayingText(item1);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType( "text/plain" );
							sendIntent.putExtra( Intent.EXTRA_TEXT, shareText );
						}
						else{
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if (sendIntent != null) {
						startActivity( sendIntent );
					}
				}
				break;
			// Preload and play: builds a PendingIntent that starts AudioService on this track with
			// the playlist id and a manager load intent, and attaches it to the cache download
			// request for the item.
			case CONTEXT_MENU_PRELOAD_AND_PLAY:
				if(playlist != null){
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						// A fresh request code keeps each PendingIntent distinct. With a repeated
						// code, flags 0 and an equal intent, the system returns the existing
						// PendingIntent with its old extras.
						int requestCode = IdGenerator.next();
						Playlist playlistCopy = playlist;
						String title = item1.title;

						Intent origIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY",null,this,AudioService.class);
						origIntent.putExtra( "com.mivorio.dev710560.app877001.extra.TRACK_INDEX", position);
						origIntent.putExtra( "com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
						if(playlistCopy != null) {
							origIntent.putExtra( "com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", playlistCopy.id );
						}
						origIntent.putExtra( "com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX", Audio450596_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							origIntent.putExtra( "com.mivorio.dev710560.app877001.extra.TITLE", title );
						}

						Intent loadIntent = Audio450596_PlaylistManager.createLoadIntent(this, "Audio450596_playlist.json");
						origIntent.putExtra( "com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this,requestCode,origIntent,0);

						if (autoPlayIntent != null) {
							// With a connected cache service the download is requested directly.
							// Otherwise the same request goes as a DOWNLOAD intent that starts the
							// service.
							if (cacheService != null) {
								cacheService.download( item1.uri, false, true, autoPlayIntent );
							} else {
								Intent preloadIntent = new Intent( "com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								preloadIntent.putExtra( "com.mivorio.dev710560.app877001.extra.FROM_URI", item1.uri );
								preloadIntent.putExtra( "com.mivorio.dev710560.app877001.extra.AUTOPLAY", true );
								preloadIntent.putExtra( "com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", autoPlayIntent );
								startService( preloadIntent );
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent( "Audio", "Play", "Audio450596");
						} else {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;
			case CONTEXT_MENU_PRELOAD:
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(item1.uri);
						} else {
							Intent preloadIntent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							preloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", item1.uri);
							preloadIntent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
							startService(preloadIntent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if(playlist != null && cacheService != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						cacheService.cancelDownload(item1.uri);
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_ALT:
				playTrack( position );
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Audio", "Play", "Audio450596");
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only on the row the service currently plays from this list.
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					startService(new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ));
				}
				break;
			case CONTEXT_MENU_STOP:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					startService(new Intent( audioService.getStopAction(), null, this, audioService.getClass() ));
				}
				break;
			case CONTEXT_MENU_RESET:
				if(audioService != null && playlist != null){
					boolean progressReset = false;
					// The row playing in the service is also sought back to 0. Any other row only
					// has its stored progress zeroed, which needs the cache service.
					if( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if( cacheService != null ) {
							cacheService.updateProgress( playlist.getUri( position ), 0 );
						}
						progressReset = true;
					}
					else if( cacheService != null ) {
						cacheService.updateProgress( playlist.getUri( position ), 0 );
						progressReset = true;
					}
					if(progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE:
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						// Without a connected cache service, the delete goes as an intent that
						// starts the service.
						if (cacheService != null) {
							cacheService.deleteCachedFile( item1.uri );
						} else {
							Intent deleteIntent = new Intent( "com.mivorio.dev710560.app877001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							deleteIntent.putExtra( "com.mivorio.dev710560.app877001.extra.FROM_URI", item1.uri );
							startService(deleteIntent);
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
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio450596_activity_title );

		// The controls come from a stub. Inflated ID NO_ID lets the inflated root keep the ID from
		// its own layout instead of taking the stub's.
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

		if(controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			View inflatedControls = controlStub.inflate();

			if (inflatedControls == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}

		if( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton !=null ) {
			playButton.setOnClickListener( this );
		}

		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if(pauseButton !=null) {
			pauseButton.setOnClickListener( this );
		}

		ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
		if(prevButton != null){
			prevButton.setOnClickListener( this );
		}
		ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		if(nextButton != null) {
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener( this );
		}
		ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if(repeatButton != null){
			repeatButton.setOnClickListener( this );
		}

		// Used without a null check, so the layout set in setContentView must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById( R.id.recycler );

		recyclerView.setHasFixedSize(true);

		// use a linear layout manager since the cards are arranged linearly
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;

		// Restores the dialog and refresh state. A non-null pendingItem means a fetch was running,
		// which counts as restoring track info and later sets the load age limit to 0.
		if(savedInstanceState != null) {

			restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			if(pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY",0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if(statusText != null){
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// -1 when the extra is absent. It is used once both the list and the service are
			// present.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;

		// When the manager is still busy from an earlier instance, no new load starts and its
		// broadcast will deliver the list. On a fresh start the expandability and refresh flags
		// are still worked out.
		if(Audio450596_PlaylistManager.isBusyLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio450596_track_types, R.array.Audio450596_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio450596_PlaylistManager.isExpanding(this)){
				showRefreshItem();
			}
		}
		else {
			// Expandable lists come from the manager: a load first, then expansion on
			// PLAYLIST_NOT_LOADED. Fixed lists are built directly from the resource arrays here
			// and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio450596_track_types, R.array.Audio450596_track_files);

			if(playlistExpandable) {
				needRefreshAction = true;

				// a saved playlist up to 24 hours old is used, none at all while track info is being restored
				long maxAgeMilliSecs = 24L * 60 * 60 * 1000;
				if(showingTrackInfo || restoringTrackInfo){
					maxAgeMilliSecs = 0;
				}
				loadPlaylist(maxAgeMilliSecs);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio450596/playlist_4";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources( this, R.array.Audio450596_track_files, R.array.Audio450596_track_titles, R.array.Audio450596_track_descriptions, R.array.Audio450596_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleModeOrDefault();
				resourceBuilder.repeatMode = getRepeatModeOrDefault();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null){
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	/**
	 * Managed dialogs are created once per ID and reused; onPrepareDialog fills in the content
	 * each time one is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch(dialogId) {
			case SHOW_TRACK_INFO_DIALOG:

				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();

			case RETRIEVING_TRACK_INFO_DIALOG:

				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {

							// Cancelling stops the fetch and clears pendingItem, so a later
							// prepare of this dialog finds no item and removes it instead of
							// fetching.
							if(loadingTask!=null){
								loadingTask.cancel(true);
								loadingTask = null;
								pendingItem = null;
								removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
							}
						}
					});

				return dialog;

			default:
				return super.onCreateDialog(dialogId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the bar with its icon, or removed entirely.
		if(shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. A progress request made
		// before the menu existed is applied now.
		if( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(progressStartPending){
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads ad content into the contentAdLayout once the delayed ad load is triggered.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Unbinding happens in onStop; this only stops the track-info fetch and the blinking, and drops
	 * references.
	 */
	@Override
	public void onDestroy()
	{
		if( loadingTask != null ) {
			loadingTask.cancel(true);
			loadingTask = null;
		}

		pendingItem = null;
		audioService = null;
		if( blinker != null ) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			// The scroll position is saved before expansion replaces the list, so
			// refreshPlaylistView can scroll back to it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Audio", "Refresh", "Audio450596");
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share: {
				String messageText = "";

				// Prefers the service's now-playing text when the service has a prepared track,
				// adding the item URL when it is shareable. Otherwise the text comes from the
				// list's current item, and failing both from the app name.
				if(audioService != null && audioService.isPrepared()) {

					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length()>0 && ! trackTitle.equals(getString( R.string.no_track))) {
						messageText = getString( R.string.listening_to, trackTitle);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if(item1 != null && item1.isShareable()) {
						if(messageText.length()>0) {
							messageText += " ";
						}
						messageText += item1.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					messageText = buildNowPlayingText( playlist.getCurrentItem() );
				}

				if( messageText.length()==0 ){
					messageText = getString( R.string.listening_to, AppInfo.getAppName(this, themeColor) );
				}

				Intent sendIntent = new Intent( Intent.ACTION_SEND);
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, messageText );
				startActivity( sendIntent );
				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if(audioService != null) {
					startService(new Intent( audioService.getStopAction(), null, this, audioService.getClass() ));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position is saved on every pause, so it survives recreation and the next refresh.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog( dialogId, dialog );

		switch(dialogId) {
			case SHOW_TRACK_INFO_DIALOG:

				// Each optional section (artist, album, year, stream text, description) shows its
				// heading, divider and text only when its string is non-empty, and otherwise hides
				// all three.
				if(showingTrackInfo && trackInfoView !=null) {

					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleText != null){
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length()>0) {
						if( artistHeading !=null ) { artistHeading.setVisibility(View.VISIBLE); }
						if( artistLine !=null){ artistLine.setVisibility(View.VISIBLE); }
						if( artistText !=null ){
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if( artistHeading !=null) { artistHeading.setVisibility(View.GONE); }
						if( artistLine !=null ) { artistLine.setVisibility(View.GONE); }
						if( artistText !=null ) { artistText.setVisibility(View.GONE); }
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length()>0) {
						if( albumHeading !=null) { albumHeading.setVisibility(View.VISIBLE); }
						if( albumLine !=null ) { albumLine.setVisibility(View.VISIBLE); }
						if( albumText !=null ){
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if( albumHeading !=null ) { albumHeading.setVisibility(View.GONE); }
						if( albumLine !=null ) { albumLine.setVisibility(View.GONE); }
						if( albumText !=null ) { albumText.setVisibility(View.GONE); }
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length()>0) {
						if( yearHeading !=null ) { yearHeading.setVisibility(View.VISIBLE); }
						if( yearLine !=null){ yearLine.setVisibility(View.VISIBLE); }
						if( yearText !=null ){
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if( yearHeading !=null ) { yearHeading.setVisibility(View.GONE); }
						if( yearLine !=null ) { yearLine.setVisibility(View.GONE); }
						if( yearText !=null ) { yearText.setVisibility(View.GONE); }
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length()>0) {
						if( shoutcastHeading !=null ) { shoutcastHeading.setVisibility(View.VISIBLE); }
						if( shoutcastLine !=null ) { shoutcastLine.setVisibility(View.VISIBLE); }
						if( shoutcastText !=null ){
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if( shoutcastHeading !=null ) { shoutcastHeading.setVisibility(View.GONE); }
						if( shoutcastLine !=null ) { shoutcastLine.setVisibility(View.GONE); }
						if( shoutcastText !=null ) { shoutcastText.setVisibility(View.GONE); }
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length()>0) {
						if( descriptionHeading !=null ) { descriptionHeading.setVisibility(View.VISIBLE); }
						if( descriptionLine !=null ) { descriptionLine.setVisibility(View.VISIBLE); }
						if( descriptionText !=null ) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Posted so the scroll runs after the new description has been laid
							// out, when the view can reach trackInfoScrollY.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								scrollView.post( new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo( 0, trackInfoScrollY);
									}
								} );
							}
						}
					} else {
						if( descriptionHeading !=null) { descriptionHeading.setVisibility(View.GONE); }
						if( descriptionLine !=null ) { descriptionLine.setVisibility(View.GONE); }
						if( descriptionText !=null ) { descriptionText.setVisibility(View.GONE); }
					}
				}

				break;
			case RETRIEVING_TRACK_INFO_DIALOG:
				// The fetch starts here, so after recreation, when onCreate restored pendingItem
				// and the dialog is shown again, the fetch starts again.
				final AudioItem item = pendingItem;

				// With no item, the dialog removes itself through a posted runnable once
				// preparation has finished.
				if(item == null) {
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
							}
						});
					}
					return;
				}

				// Live streams fetch server metadata unless this URI failed last time. A null
				// result is recorded in lastBadHtml, and the dialog still shows the item's own
				// title and description.
				if(item.type.isLiveStream()) {

					if (hasNewBadHtml(item.uri)) {
						pendingItem = item;

						MetadataFetchTask.Listener metadataListener = new MetadataFetchTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								if (metadata == null) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(metadataListener);
						loadingTask = task;
						task.execute(item.uri);
						return;
					}

					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				// Other items read tag fields. Assets are opened from the app's assets as a file
				// descriptor; everything else is read from the URI.
				pendingItem = item;
				TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
						loadingTask = null;
						pendingItem = null;

						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
									// An empty title from the tags falls back to the item's own
									// title.
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(SHOW_TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};

				if(item.isAsset()){
					AssetInfoTask task = new AssetInfoTask(infoListener);
					loadingTask = task;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.key : null;
						// Example: key "k" and uri "a.mp3" give "k/a.mp3". A null or empty key
						// uses the uri alone.
						String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;

						task.execute(getAssets().openFd(assetName));
						return;
					} catch (IOException e) {
						e.printStackTrace();

						loadingTask = null;
						pendingItem = null;
						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
									fillTrackInfo(item, TrackMetadata.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(SHOW_TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}

				StreamInfoTask task = new StreamInfoTask(infoListener);
				loadingTask = task;
				task.execute( item.uri );
				return;

			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenuItem != null){

			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if(shuffleSubMenu != null){

				int shuffleMenuResourceId = getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(shuffleMenuResourceId);
				if(shuffleModeMenuItem != null){
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem != null){

			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if(repeatSubMenu != null){

				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

				int repeatModeResourceId = R.id.repeat_mode_off;

				switch(repeatMode) {
					case ONE_TRACK:
						repeatModeResourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeResourceId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatModeResourceId);
				if(repeatModeMenuItem != null){
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle results of the permission request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A denial or an empty result, which an interrupted request gives, does nothing. The
		// pending state is cleared in every case, including codes the superclass handles.
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
			}
			break;

			case REQUEST_NOTIFICATION_PERMISSION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
			}
			break;

			case REQUEST_ALARM_PERMISSION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
			}
			break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Back from the background, the manager's status is read again. EXPANDED re-runs expansion,
	 * SAVED reloads a list up to a day old, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if( playlistExpandable ){

			AdLoader.reset();

			PlaylistStatus status = Audio450596_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED){
				loadPlaylist(24L*60*60*1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null) {
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		outState.putString("LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is not written and onCreate defaults it to 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY",trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle",trackInfoTitle );
		outState.putString( "TrackInfoAlbum",trackInfoAlbum );
		outState.putString( "TrackInfoArtist",trackInfoArtist );
		outState.putString( "TrackInfoYear",trackInfoYear );
		outState.putString( "TrackInfoShoutcast",trackInfoShoutcast );
		outState.putString("TrackInfoDescription",trackInfoDescription);

		outState.putBoolean( "StartProgressWhenActionReady", progressStartPending );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable",playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// bindRequested keeps a second onStart from binding again before the connection arrives.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound) {
			// bindService returns whether binding began, so cacheBound can be true before the
			// connection callback runs.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created here and dropped in onStop, so broadcasts are handled only between
		// start and stop.
		if(serviceReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED");
			filter.addAction( "com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev710560.app877001.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			serviceReceiver = new AudioServiceReceiver();
			if( serviceReceiver != null)
			{
				broadcastManager.registerReceiver( serviceReceiver, filter );
			}
		}

		if(ringtoneReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET");
			filter.addAction( "com.mivorio.dev710560.app877001.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}

		if(playlistReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction( "com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction( "com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction( "com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null)
			{
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}

		// Resyncs the controls with whatever service reference is held now. The connection
		// callback calls it again.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable list is saved unless the manager is already saving.
		if(playlistExpandable && !Audio450596_PlaylistManager.isBusySaving(this)) {
			savePlaylistToFile();
		}

		if(cacheSyncTask != null){
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbinds even when the bind was only requested. This pairs with bindService in onStart or
		// playTrack, which both use serviceConnection.
		if(serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound=false;
			bindRequested = false;
		}

		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// A -1 background leaves the controls' background as it is. The text colour is always
		// applied to the control tints.
		if(bgColor != -1)
		{
			toolbarColor = bgColor;

			LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor( textColor );
	}

	@Override
	protected void onUserLeaveHint() {
		//do nothing here to avoid calling finish()
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action)){

			}
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED both install the manager's current list
	 * with the stored modes, merge it with the service, and refresh the rows and buttons. LOADED
	 * also saves the list and resyncs the seek bar.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if( "com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old local list: true when the service had no list or an equal one.
				boolean playbackActive = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				Playlist newPlaylist = Audio450596_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ){
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					savePlaylistToFile();

					// The service had no list or an equal one, so it takes the new object.
					if(playbackActive) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if( audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinker();
					}
				}
			}
			else if( "com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action)){
				// No saved list could be loaded, so the list is built from resources instead.
				expandPlaylist();
			}
			else if("com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){

				boolean playbackActive = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				Playlist newPlaylist = Audio450596_PlaylistManager.getCurrentPlaylist();

				if( newPlaylist != null ){
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					if(playbackActive) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				hideRefreshItem();
			}
			else if( "com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )){

			}
			else if("com.mivorio.dev710560.app877001.Audio450596.PlaylistManager.broadcast.ERROR".equals(action)){

				String statusName = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");

				if( statusName != null ) {

					// valueOf throws for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch(status){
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// ignore broadcasts unless the service is playing this activity's playlist
			if( ! isPlaylistActive() )
			{
				return;
			}

			// A null or unknown state name makes valueOf throw. After any known state the rows are
			// redrawn.
			if( "com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);

				switch(AudioService.PlaybackState.valueOf(stateName)){
					// Preparing already shows the pause button and a zeroed position for the new
					// track.
					case Preparing:
						if(audioService != null) {
							setTrackTitle( audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetCurrentTimeView();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons( false );
						resetCurrentTimeView();

						// Stopped blanks the title unless it already shows no_track.
						if(statusText != null
								&& !statusText.equals(getString( R.string.no_track ))){
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						resetCurrentTimeView();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinker();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if( "com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals( action ) ){

				if(seekBar != null) {
					int seekPosition = intent.getIntExtra( "com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTime( formatTime( seekPosition ) );
				}
				return;
			}

			if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");

				// When stopped, new text is blanked unless the title already shows no_track. An
				// empty or missing text shows no_track.
				if(nowPlayingText != null && nowPlayingText.length() != 0){
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString( R.string.no_track ))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
				return;
			}

			// Only ERROR reaches the body, and its message replaces the title.
			if (!"com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {

				String error = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
				if( error != null){
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist items in line with the files on disk and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute. The task reads the activity's list and both
		 * services directly.
		 */
		Audio450596 activity;

		/**
		 * Walks the list and reconciles each cache entry. A cached flag with no file on mounted
		 * storage is cleared, a DOWNLOADED state becomes cached or NONE depending on the file,
		 * QUEUED entries are submitted again when online, and PLAYING or STREAMING on a row the
		 * service is not playing becomes STOPPED. The cancel check ends the loop early after
		 * onStop.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = isStorageMounted();
				boolean downloadAllowed = NetworkState.isOnline();

				if (activity.audioService != null) {
					boolean playlistActive = playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();

					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.matches(currentItem);

							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedOnDisk(url))) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedOnDisk(url)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistActive || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// With the player on this list, the current row's state is then set
							// from the player: streaming, playing or paused.
							if (playlistActive && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// Neither playing nor paused, for example stopped, leaves the
									// state as set above.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run, and play states are left alone.
					int size = playlist.size();

					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedOnDisk(url)) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedOnDisk(url)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Redraws the rows only when an entry changed and the task was not cancelled. The result
		 * is the Boolean that doInBackground returned.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
