package com.mivorio.dev710560.app877001;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays a playlist with MediaPlayer and keeps playing when the screens are left. The
 * screens bind to it, send it the actions of its notification's buttons, and follow its
 * broadcasts. The playlist managers tell it, on their worker threads, about each playlist they
 * load or expand.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.mivorio.dev710560.app877001.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev710560.app877001.broadcast.";
    private static final String EXTRA = "com.mivorio.dev710560.app877001.extra.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The fresh playlist a manager loaded last, which the player takes up when it next starts. */
    static volatile Playlist loadedPlaylist;
    /** The running player, which a loaded playlist is handed to. */
    private static volatile AudioService running;

    /** The track to play when a playlist is handed over by onPlaylistLoaded with auto-play set. */
    public int startPosition;
    private boolean autoPlay;
    private String awaitedPlaylistId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;

    public static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
        final AudioService service = running;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Receives the playlist as it was before expansion. Its expansion replaces it, so a copy of
     * the same playlist loaded earlier is out of date and is not taken up.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if ((loaded != null) && (loaded.id != null) && loaded.id.equals(playlist.id)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A track of a playlist this player does not hold: it is played once the
                // playlist's manager has loaded the saved playlist.
                awaitedPlaylistId = playlistId;
                startPosition = index;
                autoPlay = true;
                Playlist loaded = loadedPlaylist;
                if (loaded != null && playlistId.equals(loaded.id)) {
                    takeLoadedPlaylist(loaded);
                } else {
                    sendPendingIntent((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
                }
            } else if (state == PlaybackState.Paused && playlist != null && (index == -1 || playlist.isCurrentIndex(index))) {
                resume();
            } else {
                play(index == -1 && playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    private void takeLoadedPlaylist(Playlist loaded) {
        if (autoPlay && loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
            autoPlay = false;
            setPlaylist(loaded);
            play(startPosition);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the player a playlist; what plays goes on until another track is played. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is loaded, so that its duration and position mean something. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the track plays from the network rather than from an asset or the offline cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The position in ms, or -1 while no track is loaded. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 while no track is loaded or a live stream has none. */
    public int getDuration() {
        return prepared && player.getDuration() > 0 ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The title of the current track, or "" with none. */
    public String getNowPlayingText() {
        AudioItem item = state != PlaybackState.Stopped ? getCurrentItem() : null;
        return item != null && item.title != null ? item.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * Plays the playlist's track at the index: an asset from the playlist's folder, a track the
     * offline cache holds from its file, anything else streamed from its URL.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            streaming = false;
            if (item.isAsset()) {
                String name = playlist.key != null && playlist.key.length() > 0 ? playlist.key + "/" + item.uri : item.uri;
                AssetFileDescriptor file = getAssets().openFd(name);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else if (cache != null && cache.isCached(item.uri)) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
            return;
        }
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    private void resume() {
        if (!prepared) {
            setState(PlaybackState.Preparing);
            return;
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
        stopSelf();
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (state != PlaybackState.Paused) {
            resume();
        }
    }

    /** At a track's end the playlist moves on by its repeat mode; at the last one it stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track)));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mediaPlayer.getCurrentPosition()));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
        if (newState != PlaybackState.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The player's notification: the track, and buttons that send the player's actions. */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused)
                .addAction(R.drawable.ic_previous, getString(R.string.previous), actionIntent(getPreviousAction()))
                .addAction(state == PlaybackState.Paused ? R.drawable.ic_play : R.drawable.ic_pause,
                        getString(state == PlaybackState.Paused ? R.string.play : R.string.pause),
                        actionIntent(state == PlaybackState.Paused ? getPlayAction() : getPauseAction()))
                .addAction(R.drawable.ic_stop, getString(R.string.stop), actionIntent(getStopAction()))
                .addAction(R.drawable.ic_next, getString(R.string.next), actionIntent(getNextAction()));
        if (playlist != null && playlist.ownerClassName != null) {
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
    }

    private static void sendPendingIntent(PendingIntent intent) {
        try {
            if (intent != null) {
                intent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // The manager's load request is gone; the track is not played.
        }
    }
}
