/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService with play, pause,
 * stop, next and previous intents. Audio450634_PlaylistManager loads, expands and saves the
 * playlist in the background. It hands each result back through local broadcasts and its static
 * current playlist. AudioService state broadcasts keep the seek bar, time labels, title and
 * play/pause buttons in step. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes each of these steps. A bound AudioCacheService backs downloads and
 * a CacheSyncTask that lines up cache states with files on disk, while context menu actions set
 * ringtones, share track text or open a track info dialog.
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

import com.mivorio.dev710560.app877001.AudioService.PlaybackState;
import com.mivorio.dev710560.app877001.CacheItem.CacheState;
import com.mivorio.dev710560.app877001.Playlist.AdvanceReason;
import com.mivorio.dev710560.app877001.Playlist.LoadMode;
import com.mivorio.dev710560.app877001.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app877001.Playlist.RepeatMode;
import com.mivorio.dev710560.app877001.Playlist.ShuffleMode;
import com.mivorio.dev710560.app877001.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev710560.app877001.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

public class Audio450634 extends MivorioActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
	
	/**
	 * One checker shared by every instance of the activity; isParentReachable queries it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * True when the track resource arrays need expanding by the playlist manager. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it, and it is kept across
	 * recreation under SAVE_IS_EXPANDING.
	 */
	private boolean playlistExpandable;
	private AudioService audioService;
	/**
	 * Set only in onServiceConnected. serviceBindRequested is set as soon as bindService is
	 * called, so onStart does not bind a second time before the connection arrives. onStop unbinds
	 * when either flag is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track index taken from the "AutoPlayTrack" launch extra, with -1 meaning none.
	 * refreshPlaylistView or onServiceConnected consumes it once, whichever first has both a
	 * playlist and a service, and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, track 0 starts once the playlist and service are both
	 * present. onCreate always starts it as false.
	 */
	private boolean autoPlayPending;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Both colors start at the same fixed value until applyThemeColors replaces them.
	 */
	private int normalColor = -536870913;
	private int activeColor = -536870913;
	private String statusText;
	private int toolbarColor;
	/**
	 * Stays -1 unless onCreate can read the default display's rotation.
	 */
	private int displayRotation = -1;
	
	/**
	 * Passed to AppInfo.getAppName when share text would otherwise be empty.
	 */
	int appIconRes = -1;
	
	/**
	 * True if we are currently showing the track info dialog.
	 */
	boolean showingTrackInfo;
	// Content of the views in the track info dialog
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	/**
	 * The item we are currently showing track info for.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch behind the progress dialog. It is cancelled in onDestroy or when that
	 * dialog is cancelled, and set back to null when a result is shown.
	 */
	TrackInfoTask infoTask;

	// The last HTML we got a bad playlist response with
	volatile String lastBadHtml;	
	
	/**
	 * Set by cacheConnection. cacheBound first takes the return value of bindService, so a failed
	 * bind leaves it false and onStop does not unbind.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	/**
	 * A new task starts each time the cache service connects, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	
	private PlaylistCacheMonitor loadTask;

	
	//--------------------------------------------------------------------------
	// STARTUP
	// --------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything below looks views up with findViewById, so the content view must already be
		// set by the time super.onCreate returns.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio450634_activity_title);
		
		// With View.NO_ID the inflated root keeps whatever id its own layout gives it. If
		// inflation yields nothing, the stub is hidden.
		final ViewStub stub =  (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            if (result == null) {
            	stub.setVisibility(View.GONE);
            }
		}
		
		// Play and pause are cached in fields, and updatePlayPauseButtons also looks them up
		// lazily, so both paths tolerate a missing view.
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
		
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
				
		// Unlike the buttons, the recycler view is used without a null check, so the layout must
		// provide R.id.recycler.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Becomes true when the saved state holds a pendingItem, which means an info fetch was
		// under way when the state was saved.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (savedInstanceState != null) {
				// Each key here must match the key that onSaveInstanceState writes, or the value
				// comes back null, false or 0.
				lastBadHtml = savedInstanceState.getString("LastBad7Html");
				pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
				if (pendingItem != null) {
					gettingTrackInfo = true;
				}
				
				trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
				trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
				trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
				trackInfoYear = savedInstanceState.getString("TrackInfoYear");
				trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
				trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
				trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			}
			
			// Puts the last title back on screen before the service connects. setTrackTitle also
			// stores it in statusText again.
			statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// With these three flags restored, onCreateOptionsMenu can rebuild the refresh action
			// and its spinner after recreation.
			startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_IS_EXPANDING);
		}
		
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// When the manager is not already loading or expanding, the playlist is set up here.
		// Otherwise the running job will deliver it by broadcast.
		if (!Audio450634_PlaylistManager.isLoadingOrExpanding(this)) {
			// If the expandable track types are present, we may have to expand
			// the default playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio450634_track_types, R.array.Audio450634_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the existing playlist; only allow an old saved playlist
				// when no track info is being shown or fetched
				boolean allowOldPlaylist = !showingTrackInfo && !gettingTrackInfo;
				// A saved playlist file is accepted up to the larger age only when no track info
				// is shown or being fetched; otherwise 0 goes to the manager. The reply arrives as
				// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
				loadPlaylist(allowOldPlaylist ? 86400000L : 0L);
			} else {
				// Without expandable tracks, the playlist is built right away from the resource
				// arrays, with no round trip through the manager, and the adapter is attached at
				// once.
				final PlaylistExpander expander = new PlaylistExpander(this);
				expander.key = PLAYLIST_STORAGE_FOLDER;
				final PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio450634_track_files, R.array.Audio450634_track_titles, R.array.Audio450634_track_descriptions, 
						R.array.Audio450634_track_types);
				resourceExpander.loadMode = LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// With saved state the restored flags stand. Only a fresh start recomputes them.
			if (savedInstanceState == null) {
				// If we have no saved state, it is safe to read the current playlist status
				// and determine if we need to show the refresh action bar option
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio450634_track_types, R.array.Audio450634_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio450634_PlaylistManager.isExpanding(this)) {
				// If the menu does not exist yet, startRefreshProgress only records the request,
				// and onCreateOptionsMenu starts the spinner later.
				startRefreshProgress();
			} 			
		}
		
        // Volume of media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);   
        
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
		
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 tells applyThemeColors to take the foreground color from the toolbar theme.
		applyThemeColors(-1);
	}
	
	private void applyThemeColors(int color) {
		// -1 means derive normalColor from the toolbar theme's text color. When the theme has no
		// toolbar_theme attribute, normalColor keeps its previous value. Any other value is used
		// as given.
		if (color == -1) {
			// Derive the color from the toolbar theme
			int paletteId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (paletteId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, paletteId));
				normalColor = color;
			} 
		} else {
			normalColor = color;
		}
		// activeColor falls back to normalColor and is replaced by the theme's secondary color
		// when a toolbar theme exists. Shuffle and repeat get activeColor, and the other controls
		// get normalColor.
		activeColor = normalColor;
		int paletteId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (paletteId != 0) {
			activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, paletteId), normalColor);
		}
		
		// These locals shadow the playButton and pauseButton fields; only the color is applied
		// here.
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(normalColor);
		}
		
		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(normalColor);
		}
	}

	private void loadPlaylist(long maxFileAge) {
		// Asks the manager service to load PLAYLIST_FILENAME if the file is no older than
		// maxFileAge. The outcome comes back only through PlaylistManagerReceiver broadcasts.
		final Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.action.LOAD", null, this,
				Audio450634_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(intent);
	}
	
	private void startRefreshProgress() {
		// If the refresh item exists, its action view is expanded now. Otherwise
		// startProgressWhenReady is set, and onCreateOptionsMenu replays it once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem); 
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshProgress() {
		// Collapses the spinner if the item exists, and always clears the pending request so a
		// later menu creation does not restart it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	private void updatePlaybackUi() {
		// Initialize the playback UI
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when the title view was not yet
					// found or the status is empty or "no track", so an error message set by a
					// broadcast stays visible.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					} else if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int current = audioService.getPosition();
					String s;
					// A position or duration of -1 is treated as unknown and shown as 0:00.
					if (current != -1) {
						seekBar.setProgress(current);
						s = TimeFormatter.format(current);
					} else {
						seekBar.setProgress(0);
						s = "0:00";
					}
					setCurrentTime(s);
					final int total = audioService.getDuration();
					if (total != -1) {
						s = TimeFormatter.format(total);
					} else {
						s = "0:00";
					}
					setTotalTime(s);
					if (audioService.isPlaying()) {
						// The updater is started only while playing, and it reposts itself every
						// 1000 ms until playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags are handled. The service seeks only when it holds this
						// playlist, while the time label follows the thumb in either case.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String text = TimeFormatter.format(progress);
							setCurrentTime(text);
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
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stores the list scroll position, player state and current track in the activity
		// preferences on every pause.
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-synced. After AdLoader.reset, an EXPANDED status is
		// expanded again, a SAVED status is reloaded from file with the larger age limit, and any
		// other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio450634_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * @see android.app.Activity#onRetainCustomNonConfigurationInstance()
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change. onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; SAVE_IS_EXPANDING holds
	 * playlistExpandable.
	 */
	private static final String SAVE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVE_IS_EXPANDING = "PlaylistIsExpandable";
	private static final String SAVE_STATUS_TEXT = "StatusText";
	
	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is written only when a fetch is under way. Its presence on restore is what
		// sets gettingTrackInfo in onCreate.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while it is showing. Otherwise onCreate reads
		// the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Preserve the scroll position of the track info dialog
			final View root = trackInfoView.findViewById(R.id.scrollview); 
			if (root != null) {
				trackInfoScrollY = root.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean(SAVE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVE_IS_EXPANDING, playlistExpandable);
		outState.putString(SAVE_STATUS_TEXT, statusText);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio450634_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// The player type is read again on every start, so preference changes take effect after
		// returning to the screen.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBindRequested) {
			// The flag is set before bindService so a second onStart before onServiceConnected
			// does not bind again. The intent carries the START action and player type 0.
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev710560.app877001.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound holds the result of bindService, so it is false when the bind was
			// refused.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Each receiver is registered with the local broadcast manager only if its field is
			// null. onStop unregisters it and sets the field to null, so registrations stay
			// paired.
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
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// If the service is not connected yet, this shows the reset state. onServiceConnected
		// calls it again with live data.
		updatePlaybackUi();
	}
	
	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio450634_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			// cancel(true) stops the sync task. Its onPostExecute then skips the adapter refresh
			// because isCancelled is true.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A connection that was only requested is unbound too, because bindService has already
		// registered it.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		
		// Setting these caches to null makes setTrackTitle and updatePlaybackUi look the views up
		// again after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader (stop the background thread)
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		// Clearing these fields and stopping the blinker keeps late callbacks from touching the
		// service or the time view after destruction.
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	
	//--------------------------------------------------------------------------
	// UI
	// --------------------------------------------------------------------------
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the ad into the same container that onCreate used.
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 means no swatch color, so the controls keep their background. The
		// foreground goes to applyThemeColors, where -1 again means derive from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}
	
	//--------------------------------------------------------------------------
	// OPTIONS MENU
	// --------------------------------------------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When sharing is enabled, the share item is pinned as an always-visible action with its
		// icon. Otherwise it is removed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		// The refresh item is kept only when needRefreshAction is set. Its reference lets
		// startRefreshProgress expand it, and a spinner requested earlier is started now. When the
		// item is removed, the field is null, so start and stop only touch the flag.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	// Marks the current shuffle and repeat modes in their submenus.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {			
			final SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				int itemId;
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					 itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		// The repeat submenu defaults to "off" and checks "single" or "all" for ONE_TRACK and
		// ALL_TRACKS.
		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			final SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				final RepeatMode mode = getRepeatMode();
				int subId = R.id.repeat_mode_off;
				if (mode == RepeatMode.ONE_TRACK) {
					subId = R.id.repeat_mode_single;
				} else if (mode == RepeatMode.ALL_TRACKS) {
					subId = R.id.repeat_mode_all;
				}
				MenuItem subItem = subMenu.findItem(subId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// SHUFFLE MODE OPTIONS
		case R.id.shuffle_mode_off:
			// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
			// these items.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		// REPEAT MODE OPTIONS
		case R.id.repeat_mode_off:
			// Repeat choices apply only when a playlist exists. Without one, the item is passed on
			// to super.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// SHARE
		case R.id.share:
			{
				// Example: the service is prepared, now playing "Song", and the current item is
				// shareable with uri u; the text becomes listening_to("Song") + " " + u. If the
				// service is not prepared, the playlist's current item goes through describeItem.
				// An empty result falls back to the app name.
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}				
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isShareable()) {
						if (message.length() > 0) {
							message += " ";
						}
						message = message + item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)  {
					message = describeItem(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					// The user is not playing anything and not listening to any podcasts
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
				}
				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}
			handled = true;
			break;
		// REFRESH
		case R.id.refresh:
			// User clicked on the 'Refresh' item
			saveScrollPosition();
			// The scroll position is saved first so the rebuilt list returns to the same place.
			// Expansion replaces the playlist asynchronously through PLAYLIST_EXPANDED.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio450634");
			handled = true;
			break;
		// This item always shows the "no current track" toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Sends the service's stop action as a start command, and only when the service is
		// connected.
		case R.id.stop:
			// Make sure the service is running
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}
	
	private SharedPreferences getPrefs() {
		// Named preferences for repeat and shuffle modes. The scroll and track values use the
		// separate per-activity getPreferences file.
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	private RepeatMode loadSavedRepeatMode() {
		// A missing key reads as OFF. valueOf throws IllegalArgumentException if the stored string
		// is not a RepeatMode name. The result is null only when getPrefs returns null, which is
		// the only case where getRepeatMode's fallbacks apply.
		final SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = null;
		if (prefs != null) {
			String savedRepeatMode = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(savedRepeatMode);
		}
		return repeatMode;
	}
	
	private RepeatMode getRepeatMode() {
		// The saved preference wins. Otherwise the mode comes from the local playlist, then from
		// the service, then OFF.
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	private ShuffleMode loadSavedShuffleMode() {
		// A missing key reads as SEQUENTIAL. As with repeat, null comes back only without a
		// preferences object, and an unknown stored name makes valueOf throw.
		final SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String savedPlaylistMode = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(savedPlaylistMode);
		}
		return shuffleMode;
	}
	
	private ShuffleMode getShuffleMode() {
		// The saved preference wins. Otherwise the mode comes from the local playlist, then from
		// the service, then SEQUENTIAL.
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// Reads the index that saveScrollPosition stored, defaulting to 0, and scrolls the list to
		// it.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_SAVED_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no item is completely visible, for example in an empty list, and it is
			// stored as 0. The player state and current track index are written only when a
			// playlist exists. commit writes synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_SAVED_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_SAVED_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	//--------------------------------------------------------------------------
	// PLAYBACK UI UPDATES
	// --------------------------------------------------------------------------
	
	private View trackInfoView;
	/**
	 * View caches. titleView and seekBar are set to null in onStop, and titleView also in
	 * playTrack, to force a fresh lookup.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean titleBlinkVisible = false;
	
	/**
	 * Updates the corresponding TextView.
	 * @param currentTime a string holding the formatted current time
	 */
	private void setCurrentTime(String currentTime) {
		// The view is looked up lazily and cached. If the layout has no time_current view, the
		// text is dropped.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTime(String totalTime) {
		// The view is looked up lazily like the current time view, and a missing view drops the
		// text.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}		
	}
	
	// Keeps the current time blinking by toggling its visibility.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			// Each tick shows the view if the flag is true and hides it otherwise, then flips the
			// flag. The view therefore alternates while playback is paused. The receiver starts
			// the blinker on Paused.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		} 
	});
	
	private void resetBlink()
	{
		// Does nothing until the time view has been looked up. When it acts, it leaves the view
		// visible, so stopping between ticks cannot leave the time hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			// The chain ends when the service is gone, the seek bar has been set to null in
			// onStop, or playback is no longer playing. A position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getPosition();
					String s;
					if (current != -1) {
						seekBar.setProgress(current);
						s = TimeFormatter.format(current);
					} else {
						seekBar.setProgress(current);
						s = "0:00";
					}
					setCurrentTime(s);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when playback is on and the service holds this playlist. In
		// every other case the play button shows, so exactly one of the two is visible when both
		// exist.
		boolean isThisPlaying = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}		
	}

	/**
	 * PLAYLIST_FILENAME is shared by load, save, expand and the manager's load intent.
	 * PLAYLIST_STORAGE_FOLDER becomes the expander key. The PREF_ keys name entries in the two
	 * preference files.
	 */
	private static final String PLAYLIST_FILENAME = "Audio450634_playlist.json";
	private static final String PLAYLIST_STORAGE_FOLDER = "Audio450634/playlist_30";
	private static final String PREFS_NAME = "com.mivorio.dev710560.app877001.AudioActivity";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_SAVED_TRACK = "currentTrack";
	private static final String PREF_SAVED_INDEX = "listIndex";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds a playlist that isSameAs the local one, whether or not
		// it is playing. Receivers, transport buttons and the seek bar all use this as their gate.
		if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
			return false;
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                // Make sure the service is running
                if (audioService != null) {                	
                	// The local playlist is handed over before the play intent, so the service
                	// plays this list from its current index, or from index 0 when there is no
                	// playlist.
                	audioService.setPlaylist(playlist);
                	// startPosition is reset wherever playback is started or the playlist is handed
                	// over, so the new request starts its track from the beginning.
                	audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                    	trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio450634");
                }
            	break;
                
            case R.id.pause:
                // Make sure the service is running
                if (audioService != null) {
                	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            	break;
	
            case R.id.stop:
                // Make sure the service is running
                if (audioService != null) {
                	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            	break;

            case R.id.prev:
            	// If the service holds this playlist, it moves to the previous track itself.
            	// Otherwise only the local selection moves and the list is redrawn. With no
            	// playlist at all, a toast is shown.
            	if (isPlayingThisPlaylist()) {
            		// Make sure the service is running
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
            	} else if (playlist != null) {
            		// Just move the selected playlist item
            		playlist.previous();
            		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
                break;

            case R.id.next:
            	// Same routing as prev: the service advances when it holds this playlist.
            	// Otherwise the local selection moves with AdvanceReason.MANUAL.
            	if (isPlayingThisPlaylist()) {
            		// Make sure the service is running
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
            	} else if (playlist != null) {
            		// Just move the selected playlist item
            		playlist.advance(AdvanceReason.MANUAL);
            		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
                break;
                
            case R.id.indicator_shuffle:
            	// Toggles between SEQUENTIAL and SHUFFLE and shows the matching confirmation
            	// toast.
            	if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
            		setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	} else {
            		setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            	break;
            	
            case R.id.indicator_repeat:
            {
            	// Cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
            	RepeatMode mode = getRepeatMode();
            	switch (mode) {
            	case OFF:
            		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            		break;
            	case ONE_TRACK:
            		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            		break;
            	case ALL_TRACKS:
            		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            		break;
            	default:
            		break;
            	}
            	break;
            }
                
            }
        }
	}
	
	private void setRepeatMode(RepeatMode mode, String message) {
		// The mode goes to the service, the local playlist, the indicator and the preferences, so
		// getRepeatMode returns it from now on. Menu callers pass a null message, which suppresses
		// the toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Save the repeat setting to persistent memory
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setShuffleMode(ShuffleMode shuffle, String message) {
		// SHUFFLE reorders the local playlist. The service's playlist gets the same mode, but it
		// is reshuffled only when no local playlist exists or hasSameOrder reports a different
		// order, so a list shared by both is not shuffled a second time.
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffle;
			if (shuffle == ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffle);
		
		// Save the shuffle setting to persistent memory
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_PLAYLIST_MODE, shuffle.name());
				edit.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * One Toast is reused, so rapid toggles update its text rather than creating a new toast each
	 * time.
	 */
	private Toast toast = null;
	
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
	
	private void updateShuffleIndicator(ShuffleMode shuffle) {
		// SEQUENTIAL shows the shuffle icon in activeColor. SHUFFLE keeps the current icon and
		// switches it to normalColor.
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffle) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIndicator(RepeatMode mode) {
		// OFF shows the plain repeat icon in activeColor. ONE_TRACK shows the repeat-one icon, and
		// ALL_TRACKS the plain icon, both ending in normalColor.
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				repeatButton.setColorFilter(colorPrimary);
				repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves both buttons and tells them apart by whichButton.
		// Cancelling through back or outside touch goes to onCancelListener.
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	
	private String getSetTypeLabel(int setType) {
		int resId;
		// Maps the three RingtoneManager types to labels. Any other value throws, so callers may
		// only pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
		switch (setType) {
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
			throw new IllegalArgumentException("Invalid type: " + setType);
		}
		return getString(resId);
	}
	
	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so saved state and the receiver's
		// "no track" checks see the latest text.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	//--------------------------------------------------------------------------
	// PLAYLIST - loading, displaying
	// --------------------------------------------------------------------------

	private void expandPlaylist() {
		Intent intent;
		// Uses the application context for the EXPAND intent to the manager service.
		intent = new Intent("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio450634_PlaylistManager.class);

		// The manager's current playlist is first set to a new, unexpanded one carrying the key,
		// modes and owner. The EXPAND intent passes only resource ids and the file name.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.key = PLAYLIST_STORAGE_FOLDER;
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio450634_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450634_track_files);
		intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450634_track_titles);
		intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450634_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450634_track_types);
		intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		startRefreshProgress();
	}
	
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		// The adapter is created once, with this activity as item click and context menu listener.
		// Later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, Audio450634.this, Audio450634.this, 
				playlist, R.layout.audio_list_row_audio450634));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scroll to the right position
		restoreScrollPosition();
		
		// Autoplay runs only when both playlist and service exist. Otherwise the request stays for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			// Example: autoPlayTrack 3 with the service paused on the same playlist plays nothing,
			// but 3 is still reset to -1. A stopped service, or one paused on another list, plays
			// track 3.
			if (autoPlayTrack >= 0) {		
				boolean match = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;				
			} else {
				// Without an explicit track, a pending autoplay starts track 0 under the same
				// stopped-or-paused-elsewhere rule.
				if (autoPlayPending) {
					boolean match = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !match)) {
						playTrack(0);
					}
				} else {
					return;
				}
			}
			autoPlayPending = false;
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		// Request 50 comes back from the system write-settings screen. If access was granted and a
		// request is pending, the ringtone flow resumes. Otherwise the pending values are cleared.
		case 50:
			if (canWriteSettings()) {
	        	if (pendingRequestType != -1 && pendingRequestItem != -1) {
	        		setSoundWithPermission(pendingRequestType, pendingRequestItem);
	        	}
	        } else {
	        	pendingRequestType = -1;
	        	pendingRequestItem = -1;
	        }
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	
	//--------------------------------------------------------------------------
	// SERVICE CONNECTION
	// --------------------------------------------------------------------------
	
	private ServiceConnection audioConnection = new ServiceConnection()
    {
		@Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
			// The binder must be a ServiceBinder. serviceRef.get() can yield null, which is why
			// the code below checks audioService.
			final ServiceBinder sb = (ServiceBinder) binder;
			audioService = (AudioService) sb.serviceRef.get();
        	// With serviceBound set, playTrack uses the existing connection and updatePlaybackUi
        	// shows the live state.
        	serviceBound = true;
        	updatePlaybackUi();
        	if (audioService != null) {
        		// Maybe service is paused, it was running, the app got restarted
        		if (isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
        			if (blinker != null) {
            			blinker.start();
            		}
        		}
        	}
        	// If the current playlist exists, pass it to the audio service object,
        	// unless the service already holds the same playlist.
        	if (playlist != null && audioService != null) {
        		// A non-empty service playlist that isSameAs the local one replaces the local
        		// object, so later index changes by the service appear in the list. A different
        		// non-empty service playlist is left alone.
        		final Playlist audioServicePlaylist = audioService.getPlaylist();
        		if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
        			if (playlist.isSameAs(audioServicePlaylist)) {
        				playlist = audioServicePlaylist;
        				audioService.startPosition = 0;
        				audioService.setAutoPlay(false);
        				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        				if (adapter != null) {
        					adapter.setPlaylist(audioServicePlaylist);
        				}
        			}
        		} else {
        			 // An absent or empty service playlist is replaced by the local one, with
        			 // autoplay off and start position 0.
        			 audioService.setPlaylist(playlist);
        			 audioService.startPosition = 0;
    				 audioService.setAutoPlay(false);
        		}
        		// An autoplay request is consumed only once the service is connected.
        		// autoPlayTrack -1 means none was asked for. Both fields are cleared so that a
        		// later reconnect does not start playback again.
        		// As in refreshPlaylistView, playback starts only when the service is stopped, or
        		// paused on a different playlist.
        		boolean canPlay = audioService.isStopped()
        				|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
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
        	// The indicators are set only after the service exists, since getShuffleMode and
        	// getRepeatMode may fall back to its modes.
        	updateShuffleIndicator(getShuffleMode());
        	updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	// Only the flag is cleared. The audioService reference stays until onDestroy.
        	serviceBound = false;
        }
    };
	
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
        	ServiceBinder sb = (ServiceBinder) binder;
        	cacheService = (AudioCacheService) sb.serviceRef.get();
        	cacheBound = true;
        	// The shared cache file is opened before the per-activity file is merged into it and
        	// deleted. The sync task then runs against the merged data.
        	cacheService.openFile("audio_cache.dat");
        	cacheService.mergeAndDelete("Audio450634_cache.dat");

        	// The activity field must be set before execute, because doInBackground reads all its
        	// state through it.
        	cacheTask = new CacheSyncTask();
        	cacheTask.activity = Audio450634.this;
        	cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	// Clears the bound flag and loadTask on disconnect; cacheService keeps its last
        	// reference.
        	cacheBound = false;
        	loadTask = null;
        }
    };

	// --------------------------------------------------------------------------
	// BROADCAST RECEIVER
	// --------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this playlist, so another
			// screen's playback does not change these controls.
			if (!isPlayingThisPlaylist()) {
				// We just ignore any calls coming from other playlists besides the one we are currently viewing
				return;
			}
			if ("com.mivorio.dev710560.app877001.broadcast.STATE_CHANGED".equals(action)) {
				String stateAsString = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or not a PlaybackState name.
				final PlaybackState state = PlaybackState.valueOf(stateAsString);
				switch (state) {
				// Preparing shows the new title and the pause button and resets time and progress.
				// Playing rebuilds the playback UI, Paused starts the blinking time, and Stopped
				// resets everything.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					// Initialize the seek bar and playback views if needed
					updatePlaybackUi();
					// Now update the state of the buttons
					updatePlayPauseButtons(true);
					resetBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					resetBlink();
					// On stop, the title is cleared only when it holds real text, so "no track"
					// stays visible.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				
				// The list is redrawn after any state change, presumably so row indicators follow
				// the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
			} else if ("com.mivorio.dev710560.app877001.broadcast.POSITION_CHANGED".equals(action)) {
				// The position arrives in the same units the seek bar uses, defaulting to 0, and
				// is shown through TimeFormatter.
				if (seekBar != null) {
					final int pos = intent.getIntExtra("com.mivorio.dev710560.app877001.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String time = TimeFormatter.format(pos);
					setCurrentTime(time);
				}
			} else if ("com.mivorio.dev710560.app877001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes "no track". Non-empty text is blanked while the service is
				// stopped and the status already shows real text.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// If the player is stopped and we have a status, clear the
					// now playing text
					if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev710560.app877001.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev710560.app877001.broadcast.ERROR".equals(action)) {
				// Errors replace the track title. A null message leaves the title unchanged.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Created with the activity, so posted runnables run on the thread that created it. Task
	 * callbacks use it to remove and show dialogs.
	 */
	private final Handler handler = new Handler();
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it asks whether the service has no
				// playlist or still holds the old local one.
				boolean shouldUpdateService = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read before the swap so the fresh playlist inherits the current
				// preferences.
				RepeatMode previousRepeat = getRepeatMode();
				ShuffleMode previousShuffle = getShuffleMode();
				Playlist freshPlaylist = Audio450634_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					// Take over the loaded playlist and pass it to the audio service
					playlist = freshPlaylist;
					playlist.repeatMode = previousRepeat;
					playlist.shuffleMode = previousShuffle;
					// applyPlaylist lines the fresh list's index up with what the service is
					// playing before the list is shown and saved.
					applyPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again through the manager.
					savePlaylist();
					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
		        			if (blinker != null) {
		            			blinker.start();
		            		}
		        		}
					}
				}
			} else if ("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A file that could not be loaded leads to a full expansion from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a loaded playlist, except that nothing is saved here.
				boolean shouldUpdateService = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode previousRepeat = getRepeatMode();
				ShuffleMode previousShuffle = getShuffleMode();
				Playlist freshPlaylist = Audio450634_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					// Take over the expanded playlist and pass it to the audio service
					playlist = freshPlaylist;
					playlist.repeatMode = previousRepeat;
					playlist.shuffleMode = previousShuffle;
					applyPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
			} else if ("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is parsed with valueOf, so an unknown name throws. Only
				// ERROR_EXPANDING has an effect.
				String s = intent.getStringExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	private void playTrack(int idx) {
		if (playlist != null) {
			// The local index is set first. The item is then read from the adapter, and without an
			// adapter or item no play request is sent.
			playlist.setCurrentIndex(idx);
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) ((PlaylistAdapter)adapter).getItem(idx);
		}
		
		if (item != null && audioService != null) {
			
			// The service takes the whole playlist plus a play intent for idx, with autoplay off
			// and start position 0.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", idx);
			
			startService(intent);
			
			// Force a redraw
			titleView = null;
			
			// If the service is not bound yet, the play intent itself is used to bind. Otherwise
			// the UI is refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	private void applyPlaylist(Playlist freshPlaylist) {
		// Without a service or a fresh list, nothing happens. A service with no playlist simply
		// receives the fresh one.
		if (audioService != null && freshPlaylist != null) {
			final Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.checkIntegrity();
				// If the service's list does not match the local one, it is handed over only when
				// it isSameAs the fresh list. Any other list returns early, leaving the service
				// unchanged.
				if (!existingPlaylist.matches(playlist)) {
					if (existingPlaylist.isSameAs(freshPlaylist)) {
						// Example: the service index is -1 and its current item has uri u at
						// position 6 of the fresh list, so indexOf, or failing that indexOfUri,
						// gives 6. A valid 6 becomes the fresh current index, while -1 leaves the
						// index as it was.
						int existingIndex = existingPlaylist.getCurrentIndex();
						// If the track at existingIndex is not the same as the current track, we need to re-find the
						// current track
						if (existingIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(existingIndex), audioService.getCurrentItem())) {
							AudioItem existingAudioItem = audioService.getCurrentItem();
							if (existingAudioItem != null) {
								existingIndex = freshPlaylist.indexOf(existingAudioItem);
								if (existingIndex == -1) {
									existingIndex = freshPlaylist.indexOfUri(existingAudioItem.uri);
								}
							} else {
								existingIndex = -1;
							}
						}
						
						if (freshPlaylist.isValidIndex(existingIndex)) {
							freshPlaylist.setCurrentIndex(existingIndex);
						}
					} else {
						return;
					}
				}
				// The fresh list takes over the service's playback state before it replaces the
				// service's list.
				freshPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(freshPlaylist);
			audioService.startPosition = 0;
		}
	}

	private Dialog.OnClickListener setSoundPermissionAllowListener = new Dialog.OnClickListener() {
		@Override
        public void onClick(DialogInterface dialog, int whichButton)
        {
            switch (whichButton) {
            case Dialog.BUTTON_POSITIVE:
            {
            	// pendingRequestType doubles as the request code, so onRequestPermissionsResult's
            	// cases 1, 2 and 3 map back to ringtone, notification and alarm.
            	ActivityCompat.requestPermissions(Audio450634.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
            	break;
            }
            case Dialog.BUTTON_NEGATIVE:
            default:
				pendingRequestType = -1;
				pendingRequestItem = -1;
            	break;
            }

        }
    };

	/**
	 * Cancelling the rationale dialog drops the pending request.
	 */
	private Dialog.OnCancelListener setSoundPermissionCancelListener = new Dialog.OnCancelListener() {
		@Override
        public void onCancel(DialogInterface dialog)
        {
			pendingRequestType = -1;
			pendingRequestItem = -1;
        }
    };
    
    private void requestSettingsPermission(int requestType, int requestItem) {
		// Ask if the user wants to grant WRITE_SETTINGS permission for the app
    	pendingRequestType = requestType;
    	pendingRequestItem = requestItem;
    	showPermissionDialog(getString(R.string.write_settings_permission_request), new Dialog.OnClickListener() {
			@Override
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	            switch (whichButton) {
	            case Dialog.BUTTON_POSITIVE:
	                // Opens the system write-settings page for this package. Request code 50
	                // routes the return to onActivityResult.
	                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                i.setData(Uri.parse("package:com.mivorio.dev710560.app877001"));
	                startActivityForResult(i, 50);
	            	break;
	            case Dialog.BUTTON_NEGATIVE:
	            default:
					pendingRequestType = -1;
					pendingRequestItem = -1;
	            	break;
	            }

	        }
	    }, new Dialog.OnCancelListener() {
	    	@Override
	        public void onCancel(DialogInterface dialog)
	        {
				pendingRequestType = -1;
				pendingRequestItem = -1;
	        }
    	});
    }

	/**
	 * @see android.support.v4.app.ActivityCompat$OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Codes 1 to 3 are the request types from the context menu. A grant sets the matching
	    // sound for pendingRequestItem, and an empty result array, such as after cancellation,
	    // does nothing.
	    switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
			}
	    	}
	    break;
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
			}
	    	}
	    break;
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
			}
	    	}
	    break;

	    default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	    // The pending request is cleared after every result, granted or not.
	    pendingRequestType = -1;
		pendingRequestItem = -1;
	}

	// --------------------------------------------------------------------------
	// CONTEXT MENU
	// --------------------------------------------------------------------------
	
	private int pendingRequestType = -1;
	/**
	 * pendingRequestType holds 1, 2 or 3 for ringtone, notification or alarm, with -1 meaning
	 * none. The allowed flags decide which context entries are added and honoured, and
	 * shareOptionEnabled controls the share action in the options menu.
	 */
	private int pendingRequestItem = -1;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Creates the context menu for the given playlist position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		
		// Each entry uses the action as its group id and the playlist position as its item id,
		// which is how onContextItemSelected recovers both. An invalid position leaves the menu
		// empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track info entry is added only for a real item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
						
			// The ringtone entry also requires a phone radio.
			if (ringtoneAllowed) {
				if (hasPhoneService()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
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
	 * Returns false if the device reports no phone radio.
	 */
	private boolean hasPhoneService() {
		// Defaults to true when no TelephonyManager is available. The result is false only when
		// the phone type is PHONE_TYPE_NONE.
		boolean phoneApi = true;
		
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony != null) {
			phoneApi = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return phoneApi;
	}
	
	private boolean requestPermission(final int requestType, final int requestItem) {
		// Returns false when storage write permission is already held, so the caller proceeds.
		// Returns true once a request has started, so the caller must wait for the result
		// callback.
		boolean requestPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
		if (!requestPermission) {
			return false;
		}
		// The request type is also the permission request code. Either a rationale dialog is shown
		// first, or the system dialog is shown directly.
		this.pendingRequestType = requestType;
		this.pendingRequestItem = requestItem;
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showPermissionDialog(getString(R.string.file_save_permission_request), 
					setSoundPermissionAllowListener, setSoundPermissionCancelListener);
			
		} else {
			// No explanation needed, we can request the permission.

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
		}
		return true;
	}
	
	private void setSoundWithPermission(int requestType, int requestItem) {
		// The pending values are stored before the permission check, so the permission callback
		// knows which item and sound type to set.
		pendingRequestType = requestType;
		pendingRequestItem = requestItem;
		// If storage permission has not been granted, request it first.
		if (requestPermission(requestType, requestItem)) {
			return;
		}

		// Maps request types 1, 2 and 3 to the RingtoneManager types. Any other value sets
		// nothing. The pending values are cleared afterwards.
		switch (requestType) {
		case 1:
			setRingtone(requestItem, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(requestItem, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(requestItem, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestType = -1;
		pendingRequestItem = -1;
	}

	private boolean canWriteSettings() {
		// Below API 23 the check always passes. From API 23, Settings.System.canWrite decides.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so read-only media reports false.
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = true;
		}
		return result;
	}

	private boolean cachedFileExists(String path) {
		// False without a cache service or with an empty path. Otherwise it checks that the cache
		// service's path for that uri exists on disk.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		// An item id of -1 carries no playlist position and goes straight to super.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		// The group id selects the action. Groups 1 to 3 check write-settings access before
		// storage permission and ask for it when missing.
		switch (item.getGroupId()) {
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestSettingsPermission(3, index);
					}
				}
				break;
			}
			// Sharing uses describeItem, falling back to the app name when the item yields no
			// text.
			case 4: {
				if (shareAllowed) {
					Intent theIntent = null;
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							String text = describeItem(item2);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
							}
							theIntent = new Intent(Intent.ACTION_SEND);
							theIntent.setType("text/plain");
							theIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();							
					}
					if (theIntent != null) {
						startActivity(theIntent);
					}
				}
				break;
			}
			case 11: {
				// Download the track and play it when ready
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator.
						// PendingIntents that differ only in extras would otherwise resolve to the
						// same one.
						int requestCode = IdGenerator.next();
						Playlist playlist2 = playlist;
						String title = item2.title;
						Intent playIntent = new Intent("com.mivorio.dev710560.app877001.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYER_TYPE", 0);
						if (playlist2 != null) {
							playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_ID", playlist2.id);
						}
						playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_MANAGER_PREFIX", Audio450634_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev710560.app877001.extra.TITLE", title);
						}
						// The play intent carries the playlist id, manager prefix and a pending
						// load intent, presumably so the service can reload this playlist when the
						// download finishes.
						Intent playlistManagerLoadIntent = Audio450634_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev710560.app877001.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, IdGenerator.next(), playlistManagerLoadIntent, 0));
						
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service downloads directly. Otherwise a DOWNLOAD
							// intent with AUTOPLAY true and the pending play intent goes to the
							// cache service.
							if (cacheService != null) {
								cacheService.download(item2.uri, false, true, playPendingIntent);
							} else {					
								Intent intent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio450634");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}	                		
				break;
			}
			// Groups 14 and 15 both play the item at once.
			case 14:
			case 15: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio450634");
				break;
			}
			// Download without playing, skipped for live streams and non-downloadable items.
			case 12: {
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev710560.app877001.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadFile(item2.uri);
						}
					}
				}
				break;
			}
			// Cancelling a download requires a bound cache service.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}
			// Pause and stop act only when the service holds this playlist and the item is its
			// current one.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean match = playlist.isSameAs(audioService.getPlaylist());
					if (match && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			            startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean match = playlist.isSameAs(audioService.getPlaylist());
					if (match && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			            startService(intent);
					}
				}
				break;
			}
			// Restart: for the playing item the service seeks to 0. For any other item only the
			// stored progress is reset, and only when a cache service exists. The list redraws
			// when something changed.
			case 18: {
				boolean statusChanged = false;
				if (audioService != null && playlist != null) {
					boolean match = playlist.isSameAs(audioService.getPlaylist());
					if (match && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(index), 0);
						}
						statusChanged = true;
					} else {
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(index), 0);
							statusChanged = true;
						}					
					}
					if (statusChanged) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file directly when bound, and otherwise through a DELETE intent
			// to the cache service.
			case 19: {
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev710560.app877001.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", item2.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(item2.uri);
						}
					}
				}
				break;
			}
			// Dialog 3 is the progress dialog, and its onPrepareDialog starts the fetch for
			// pendingItem.
			case 6: {
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						pendingItem = item2;
						showDialog(3);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Handled groups return true even when their conditions stopped the action.
		return true;
	}

	/**
	 * Builds the "listening to" share text for the given item.
	 * @param item
	 * @return string
	 */
	private String describeItem(AudioItem item) {
		// Example: title "Song", artist "Ann", year "1999" and no album give "Song (Ann, 1999)". A
		// shareable item adds " " and its uri. An item without a title falls back to its uri. A
		// non-empty message is passed through listening_to; an empty one stays empty.
		String message = "";
		// A null item, or one with no title and an empty uri, yields "".
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				message = title;
				if (hasArtist || hasAlbum || hasYear) {
					message = title + " (";
					if (hasArtist) {
						message = message + artist;
						if (hasAlbum) {
							message = message + ", " + album;
							if (hasYear) {
								message = message + ", " + year; 
							}
						} else if (hasYear) {
							message = message + ", " + year;
						}
					} else {
						if (hasAlbum) {
							message = message + album;
							if (hasYear) {
								message = message + ", " + year; 
							}
						} else if (hasYear) {
							message = message + year;
						}
					}
					message = message + ")";
				}
				if (item.isShareable()) {
					if (message.length() > 0) {
						message += " ";
					}
					message = message + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					message = item.uri;
				}					
			}
		}
		// Example: a title-less item with uri u gives listening_to(u).
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}
	
	/**
	 * ALL DIALOG BOXES used by this activity are created here. 
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
        // The track info dialog keeps its inflated view in trackInfoView, so onPrepareDialog can
        // fill it and onSaveInstanceState can read its scroll offset.
        case 2:
        {
        	LayoutInflater factory = LayoutInflater.from(this);
	        final View textEntryView = factory.inflate(R.layout.audio_track_info, null);
			trackInfoView = textEntryView;
	        dialog = new android.support.v7.app.AlertDialog.Builder(this)
	            .setTitle(R.string.track_info_dialog_title)
	            .setView(textEntryView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int button) {
	                	// Closing the dialog by OK or cancel clears showingTrackInfo, so
	                	// onPrepareDialog stops refilling it.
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
        }
        // An indeterminate progress dialog is shown while track info is fetched.
        case 3:
        {
        	ProgressDialog progDialog = new ProgressDialog(this);
        	dialog = progDialog;
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the task. removeDialog discards the cached dialog, so the
					// next showDialog(3) builds it again.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		// Filled only while showingTrackInfo is set, from the trackInfo fields. An empty title
		// shows "track has no title".
		case 2:
		{
			// If the text has already been passed to the views, just leave them where they are
			if (!showingTrackInfo) {
				return;
			}
			
			if (trackInfoView == null) {
				return;
			}
			final View textEntryView = trackInfoView;
        	TextView titleText = (TextView)textEntryView.findViewById(R.id.title_text);
        	if (titleText != null) {
        		String titleText2 = getString(R.string.track_has_no_title);
        		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        			titleText2 = trackInfoTitle;
        		}
       			titleText.setText(titleText2);
            }

        	// ARTIST
        	View artistHeading = textEntryView.findViewById(R.id.artist_heading);
        	View artistLine = textEntryView.findViewById(R.id.artist_line);
        	TextView artistText = (TextView)textEntryView.findViewById(R.id.artist_text);
        	// Each section's heading, line and text show only when its value is non-empty, and
        	// hide otherwise. The same rule repeats for album, year, stream status and
        	// description.
        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        		if (artistHeading != null) {
        			artistHeading.setVisibility(View.VISIBLE);
        		}
        		if (artistLine != null) {
        			artistLine.setVisibility(View.VISIBLE);
        		}
        		if (artistText != null) {
        			artistText.setText(trackInfoArtist);
        			artistText.setVisibility(View.VISIBLE);
        		}
            } else {
        		if (artistHeading != null) {
        			artistHeading.setVisibility(View.GONE);
        		}
        		if (artistLine != null) {
        			artistLine.setVisibility(View.GONE);
        		}
        		if (artistText != null) {
        			artistText.setVisibility(View.GONE);
        		}
            }
            
        	// ALBUM
        	View albumHeading = textEntryView.findViewById(R.id.album_heading);
        	View albumLine = textEntryView.findViewById(R.id.album_line);
        	TextView albumText = (TextView)textEntryView.findViewById(R.id.album_text);
        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        		if (albumHeading != null) {
        			albumHeading.setVisibility(View.VISIBLE);
        		}
        		if (albumLine != null) {
        			albumLine.setVisibility(View.VISIBLE);
        		}
        		if (albumText != null) {
        			albumText.setText(trackInfoAlbum);
        			albumText.setVisibility(View.VISIBLE);
        		}
        	} else {
        		if (albumHeading != null) {
        			albumHeading.setVisibility(View.GONE);
        		}
        		if (albumLine != null) {
        			albumLine.setVisibility(View.GONE);
        		}
        		if (albumText != null) {
        			albumText.setVisibility(View.GONE);
        		}
            }
            
        	// YEAR
        	View yearHeading = textEntryView.findViewById(R.id.year_heading);
        	View yearLine = textEntryView.findViewById(R.id.year_line);
        	TextView yearText = (TextView)textEntryView.findViewById(R.id.year_text);
        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
        		if (yearHeading != null) {
        			yearHeading.setVisibility(View.VISIBLE);
        		}
        		if (yearLine != null) {
        			yearLine.setVisibility(View.VISIBLE);
        		}
        		if (yearText != null) {
        			yearText.setText(trackInfoYear);
        			yearText.setVisibility(View.VISIBLE);
        		}
        	} else {
        		if (yearHeading != null) {
        			yearHeading.setVisibility(View.GONE);
        		}
        		if (yearLine != null) {
        			yearLine.setVisibility(View.GONE);
        		}
        		if (yearText != null) {
        			yearText.setVisibility(View.GONE);
        		}
            }
            
        	// SHOUTCAST 
        	View shoutcastHeading = textEntryView.findViewById(R.id.shoutcast_heading);
        	View shoutcastLine = textEntryView.findViewById(R.id.shoutcast_line);
        	TextView shoutcastText = (TextView)textEntryView.findViewById(R.id.shoutcast_text);
        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        		if (shoutcastHeading != null) {
        			shoutcastHeading.setVisibility(View.VISIBLE);
        		}
        		if (shoutcastLine != null) {
        			shoutcastLine.setVisibility(View.VISIBLE);
        		}
        		if (shoutcastText != null) {
        			shoutcastText.setText(trackInfoShoutcast);
        			shoutcastText.setVisibility(View.VISIBLE);
        		}
        	} else {
        		if (shoutcastHeading != null) {
        			shoutcastHeading.setVisibility(View.GONE);
        		}
        		if (shoutcastLine != null) {
        			shoutcastLine.setVisibility(View.GONE);
        		}
        		if (shoutcastText != null) {
        			shoutcastText.setVisibility(View.GONE);
        		}
            }

        	// DESCRIPTION
        	View descriptionHeading = textEntryView.findViewById(R.id.description_heading);
        	View descriptionLine = textEntryView.findViewById(R.id.description_line);
        	TextView descriptionText = (TextView)textEntryView.findViewById(R.id.description_text);
        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        		if (descriptionHeading != null) {
        			descriptionHeading.setVisibility(View.VISIBLE);
        		}
        		if (descriptionLine != null) {
        			descriptionLine.setVisibility(View.VISIBLE);
        		}
        		if (descriptionText != null) {
        			descriptionText.setText(trackInfoDescription);
        			descriptionText.setVisibility(View.VISIBLE);
        			
        			final ScrollView scrollView = (ScrollView)textEntryView.findViewById(R.id.scrollview);
        			
        			if (scrollView != null) {
        				// The scroll is posted so it runs after the dialog has laid out its
        				// content. Otherwise the saved offset would apply to an unmeasured view.
        				scrollView.post(
        	        			new Runnable() {
        	        				@Override
        	        	            public void run() {
        	        	            	scrollView.scrollTo(0, trackInfoScrollY);
        	        	            }
        	        	        });
        			}
        		}
        	} else {
        		if (descriptionHeading != null) {
        			descriptionHeading.setVisibility(View.GONE);
        		}
        		if (descriptionLine != null) {
        			descriptionLine.setVisibility(View.GONE);
        		}
        		if (descriptionText != null) {
        			descriptionText.setVisibility(View.GONE);
        		}
            }
			break;
		}
		// Every show of the progress dialog starts a new fetch for pendingItem. Without an item,
		// the dialog is removed again.
		case 3:
		{
			AudioItem pendingItem2 = pendingItem;
			if (pendingItem2 != null) {
		        TrackInfoTask.Listener infoListener;
		        // Live streams fetch server metadata, unless the uri is the one that failed last
		        // time, in which case empty info is shown at once.
		        if (pendingItem2.type.isLiveStream()) {
		        	if (isNewHtml(pendingItem2.uri)) {
		        		pendingItem = pendingItem2;
		        		MetadataFetchTask.Listener metadataListener = new PlaylistInfoListener(pendingItem2);
		        		MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
		        		infoTask = metadataTask;
		        		metadataTask.execute(new String[] { pendingItem2.uri });
		        		return;				        		
		        	}					        	
		        	TrackMetadata metadata = TrackMetadata.empty();
		        	showTrackInfo(pendingItem2, metadata);
		        	return;
		        }
		        pendingItem = pendingItem2;
		        infoListener = new StreamInfoListener(pendingItem2);
		        // Assets are read from the APK. Example: playlist key "k" and uri "a.mp3" open
		        // "k/a.mp3", while an empty or missing key opens "a.mp3".
		        if (pendingItem2.isAsset()) {
		        	AssetInfoTask assetTask = new AssetInfoTask(infoListener);
		        	infoTask = assetTask;
					try {
						String uri = pendingItem2.uri;
						String stripped = playlist != null ? playlist.key : null;
						if (stripped != null && !"".equals(stripped)) {
							stripped = stripped + "/" + uri;
						} else {
							stripped = uri;
						}
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(stripped) });
						return;
			        } catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
	        			// Removal is posted so it runs after the current show completes, rather
	        			// than from inside onPrepareDialog.
	        			if (handler != null) {
	            			handler.post(new Runnable() {
	            				@Override
	            				public void run()
	            				{
	            					Audio450634.this.removeDialog(3);
	            				} 
	            			});
	            		}
	        			return;
					}
		        }
		        // Other items are read from their uri by StreamInfoTask.
		        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
		        infoTask = streamTask;
		        streamTask.execute(new String[] { pendingItem2.uri });
		        return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						Audio450634.this.removeDialog(3);
					} 
				});
			}
			break;
		}
		}
	}
	
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The task state is cleared at once. The dialog work is posted to the handler, so a
		// listener may call this from any thread.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					Audio450634.this.removeDialog(3);
					String shoutcast = "";
					// Metadata is compared by reference with TrackMetadata.empty(). With real
					// metadata, the song title follows the item title after two line separators,
					// and a summary of listeners and bitrate is built.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						final String lineSep = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status selects the online text, and 0 the offline text.
						int statusId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcast = getString(statusId) + lineSep 
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Stream info has no artist, album or year, so those sections hide.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;	
					Audio450634.this.showDialog(2);
					Audio450634.this.isNewHtml(item.uri);
				} 
			});
		}
	}

	/**
	 * Helper method to find out if the most recent playlist HTML has already been tested. 
	 * @param html
	 * @return true if the given HTML has changed since the last time.
	 */
	private boolean isNewHtml(String html) {
		// True only for a non-null uri that differs from lastBadHtml. Example: lastBadHtml "u" and
		// uri "u" give false, and a null uri gives false too.
		boolean isNew = (html != null && !html.equals(lastBadHtml));
		return isNew;
	}
	
	/**
	 * Fills the dialog from stream metadata, turning a null result into the failure path.
	 */
	private class PlaylistInfoListener implements MetadataFetchTask.Listener {
		AudioItem item;
		public PlaylistInfoListener(AudioItem item) {
			this.item = item;
		}
		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			// A status page that could not be read comes as null.
			if (metadata == null) {
				onAudioInfoLoadFailed();
				return;
			}
			showTrackInfo(item, metadata);
		}
		public void onAudioInfoLoadFailed() {
			// Recording the uri makes the next info request for this stream skip the fetch and
			// show empty info straight away.
			lastBadHtml = item.uri;
			showTrackInfo(item, TrackMetadata.empty());
		}
	}

	/**
	 * Receives tag data from StreamInfoTask or AssetInfoTask and shows it in the info dialog.
	 */
	private class StreamInfoListener implements TrackInfoTask.Listener {
		AudioItem item;
		public StreamInfoListener(AudioItem item) {
			this.item = item;
		}
		@Override
		public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
			// The file's artist, album and year go into the dialog; title and description come
			// from the item.
			infoTask = null;
			pendingItem = null;
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					Audio450634.this.removeDialog(3);
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio450634.this.showDialog(2);
				}
			});
		}
	}

	//--------------------------------------------------------------------------
	// Local methods
	// --------------------------------------------------------------------------
	
	private void savePlaylist() {
		// The SAVE intent carries only the file name. The playlist itself goes to the manager
		// through setCurrentPlaylist.
		final Intent intent = new Intent("com.mivorio.dev710560.app877001.Audio450634.PlaylistManager.action.SAVE", null, this,
				Audio450634_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app877001.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio450634_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int index) {
        // Negative indexes, such as a click that has no adapter position, are ignored.
        if (index < 0) {
            return;
        }
		
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio450634");
	}

	private void setRingtone(int index, int setType) {
		// The checks run in order: storage mounted, playlist present, valid item, not a live
		// stream, and a phone radio for ringtones. Each failure shows a toast naming the sound
		// type.
		if (!isExternalStorageMounted()) {
			String label = getSetTypeLabel(setType);
			String message = getString(R.string.unable_to_set_no_external_storage, label);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			String label = getSetTypeLabel(setType);
			String message = getString(R.string.unable_to_set_live_stream, label);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		// Ringtones can't be set on devices without a phone radio
		if (!hasPhoneService() && setType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// SetRingtoneService receives the item, the playlist key as folder, and the
		// RingtoneManager type. SetRingtoneReceiver gets its broadcasts.
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.AUDIO_FOLDER", playlist.key);
		intent.putExtra("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_TYPE", setType);
		
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app877001.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev710560.app877001.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected boolean isParentReachable() {
		return  parentChecker.isReachable(this, "material");
	}

	/**
	 * Runs on a background thread and reads the activity's playlist and service fields directly.
	 * It reconciles each item's cache entry with the file on disk and with current playback, and
	 * returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Context, String, Boolean> {
		
	    CacheSyncTask() {
	    }
	    
	    Audio450634 activity;

		@Override
	    protected Boolean doInBackground(Context... context) {
	        boolean changed = false;
	        // The fields are read once, so a playlist or service replaced mid-run is not seen.
	        Playlist playlist = activity.playlist;
	        AudioService audioService = activity.audioService;
			if (playlist != null && activity.cacheService != null) {
				// Queued downloads resume only when NetworkState.isOnline reports true.
				boolean allowMobile = NetworkState.isOnline();
				
				if (audioService != null) {
					boolean match = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem;
					// When the service plays another playlist, the empty item matches no entry, so
					// no item counts as current.
					if (match) {
						currentItem = audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, the empty item
						// matches no entry.
						currentItem = AudioItem.empty();
					}
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUrl = item.uri;
						boolean isCurrent = item.matches(currentItem);
						// Only items with an existing cache entry are reconciled. Cancellation is
						// checked before each item.
						if (activity.cacheService.hasEntry(fromUrl)) {
							CacheItem cachedItem = activity.cacheService.getItem(fromUrl);
							// An entry flagged cached whose file is gone is marked not downloaded.
							if (cachedItem.cached) {
								// The file is actually an external file
								// If the external file is not accessible, change the file's state to "not available"
								if (!activity.cachedFileExists(fromUrl)) {
									activity.cacheService.setDownloaded(fromUrl, false);
									changed = true;
								}
								
							} else {
								// A DOWNLOADED entry becomes downloaded when its file exists and
								// NONE otherwise. Either way changed is set, so the list redraws.
								if (cachedItem.state == CacheState.DOWNLOADED) {
									if (activity.cachedFileExists(fromUrl)) {
										activity.cacheService.setDownloaded(fromUrl, true);
									} else {
										activity.cacheService.setStatus(fromUrl, CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheState itemCacheState = cachedItem.state;
							if (allowMobile && itemCacheState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if (itemCacheState == CacheState.PLAYING || itemCacheState == CacheState.STREAMING) {
								// A PLAYING or STREAMING entry that is not the current item of
								// this playlist becomes STOPPED.
								if (!match || !isCurrent) {
									activity.cacheService.setStatus(fromUrl, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item takes its status from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (match && isCurrent) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.cacheService.setStatus(fromUrl, CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(fromUrl, CacheState.PLAYING);				        							
								}
		        				changed = true;
		        			} else if (audioService.isPaused()) {
		        				activity.cacheService.setStatus(fromUrl, CacheState.PAUSED);
		        				changed = true;
		        			}
						}
					}
				} else {
					// Without a service, only the file checks run. No download is resumed and no
					// playback state is set.
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUrl = item.uri;
						if (activity.cacheService.hasEntry(fromUrl)) {
							CacheItem cachedItem = activity.cacheService.getItem(fromUrl);
							if (cachedItem.cached) {
								// The file is actually an external file
								// If the external file is not accessible, change the file's state to "not available"
								if (!activity.cachedFileExists(fromUrl)) {
									activity.cacheService.setDownloaded(fromUrl, false);
									changed = true;
								}
								
							} else {
								if (cachedItem.state == CacheState.DOWNLOADED) {
									if (activity.cachedFileExists(fromUrl)) {
										activity.cacheService.setDownloaded(fromUrl, true);
									} else {
										activity.cacheService.setStatus(fromUrl, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}					
				}				
			}
	        return changed;
	    }

	    @Override
	   	protected void onCancelled() {
	   	}

		@Override
	    protected void onPostExecute(Boolean changed) {
			// The list redraws once, only when the run was not cancelled and some entry changed.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
	    }
    }

}
