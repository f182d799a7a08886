/*
 * Robolectric tests that drive the Audio450596 screen as a user would and check both its views and
 * the AudioService behind it. The user actions are row taps, control buttons, the seek bar, menu
 * items and intents. Each test builds the screen, acts on it, then idles or polls the main looper
 * with runUntil and waitUntilPlaying, because the player changes state asynchronously. The tests
 * share the player and cache references, the app context and the preferences the screen writes, so
 * modes set on one screen show up on the next. The file also covers the offline cache sync,
 * loading a saved playlist through the playlist manager, the ringtone service, and track tags
 * fetched from a local HTTP host.
 */
package com.mivorio.dev710560.app877001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest extends PlayerTestBase {
    /**
     * Covers one full play session on the resource playlist, whose rows run Morning Bell (0),
     * Birdsong (1) and Soft Rain (2), and checks after each step that the views follow the
     * service.
     */
    @Test
    public void tappedTrackPlaysAndControlsDriveThePlayer() throws Exception {
        final Audio450596 screen = openFromHome(Audio450596.class);
        View window = screen.getWindow().getDecorView();
        RecyclerView list = listed(screen);
        assertEquals(3, list.getChildCount());
        assertEquals("Birdsong", text(list.getChildAt(1), R.id.row_title));
        assertEquals("One second at 1200 Hz", text(list.getChildAt(1), R.id.row_description));

        // A row tap only asks the service to play, so waitUntilPlaying is needed before any
        // playback view is checked.
        list.getChildAt(1).performClick();
        waitUntilPlaying();
        assertEquals("Birdsong", text(window, R.id.track_title));
        assertEquals("1:00", text(window, R.id.time_total));
        assertTrue(list.getChildAt(1).isActivated());
        assertEquals(View.GONE, window.findViewById(R.id.play).getVisibility());
        // While a track plays, the foreground notification's second action, at index 1, must carry
        // the service's pause action.
        Notification notification = shadowOf(player.get()).getLastForegroundNotification();
        assertEquals(player.get().getPauseAction(), shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        SeekBar seekBar = (SeekBar) window.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true acts like a user drag to 30000 ms. The
        // label changes at once to 0:30, but the service seeks later, hence the wait that follows.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(window, R.id.time_current));
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return player.get().getPosition() >= 30000;
            }
        });

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.get().getState());
        assertEquals(View.VISIBLE, window.findViewById(R.id.play).getVisibility());
        final View time = window.findViewById(R.id.time_current);
        // Records the visibility right after pausing; the wait below passes only once the
        // current-time view has changed it while paused.
        final int shown = time.getVisibility();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return time.getVisibility() != shown;
            }
        });
        click(screen, R.id.play);
        assertTrue(player.get().isPlaying());
        // Resuming after a pause must keep the sought position rather than restart the track.
        assertTrue(player.get().getPosition() >= 30000);

        // Next moves from Birdsong (row 1) to Soft Rain (row 2); the second Next wraps from the
        // last row to Morning Bell (row 0), and Prev wraps back to row 2.
        click(screen, R.id.next);
        assertEquals("Soft Rain", text(window, R.id.track_title));
        click(screen, R.id.next);
        assertEquals("Morning Bell", player.get().getNowPlayingText());
        click(screen, R.id.prev);
        assertEquals("Soft Rain", player.get().getNowPlayingText());
        assertTrue(list.getChildAt(2).isActivated());

        shadowOf(screen).clickMenuItem(R.id.stop);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return player.get().isStopped();
            }
        });
        // Stopping is polled through the service, then the looper is idled so the screen's own
        // update runs before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_track), text(window, R.id.track_title));
    }

    /**
     * Checks that the AutoPlayTrack extra starts that index without a tap, that destroying the
     * screen leaves the service playing, and that a fresh screen built with no extra restores the
     * playing row and pause button.
     */
    @Test
    public void autoPlayTrackStartsAndAReturningScreenShowsThePlayer() throws Exception {
        Intent intent = new Intent(app, Audio450596.class).putExtra("AutoPlayTrack", 2);
        ActivityController<Audio450596> first = Robolectric.buildActivity(Audio450596.class, intent).setup();
        waitUntilPlaying();
        assertEquals("Soft Rain", player.get().getNowPlayingText());
        first.pause().stop().destroy();
        assertTrue(player.get().isPlaying());

        // Built without an intent, so the restored state can only come from the service that is
        // still playing.
        Audio450596 again = Robolectric.buildActivity(Audio450596.class).setup().get();
        RecyclerView list = listed(again);
        assertTrue(list.getChildAt(2).isActivated());
        assertEquals("Soft Rain", text(again.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
    }

    /**
     * The screen gets only create and start, and the looper is not idled before stop, so stop must
     * drop the bindings even though their connections have not been reported.
     */
    @Test
    public void aScreenStoppedBeforeItsPlayerConnectsLetsTheBindingGo() throws Exception {
        ActivityController<Audio450596> screen = Robolectric.buildActivity(Audio450596.class).create().start();
        screen.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        screen.start();
        shadowOf(Looper.getMainLooper()).idle();
        // The player and the offline cache are bound again.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }

    /**
     * Seeds one entry with a real file and one whose file is missing, opens the screen so the
     * cache syncs, and checks that the real download survives on mobile data.
     */
    @Test
    public void downloadedTracksStayDownloadedOnMobileData() throws Exception {
        // Robolectric's active network is mobile data; the host's storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AudioCacheService cacheService = cache.get();
        cacheService.openFile("audio_cache.dat");
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        map.setPartialPath("bell.ogg", "bell.ogg");
        // The one-byte file goes at the path the service itself computes for the entry, so the
        // sync finds it present.
        File file = new File(cacheService.getFilePath("bell.ogg"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        cacheService.setDownloaded("bell.ogg", true);
        // The sync turns a DOWNLOADED entry whose file is missing into NONE, which tells it has run.
        map.setPartialPath("rain.ogg", "rain.ogg");
        cacheService.setStatus("rain.ogg", CacheItem.CacheState.DOWNLOADED);
        openFromHome(Audio450596.class);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cacheService.getItem("rain.ogg").state == CacheItem.CacheState.NONE;
            }
        });
        // Checked only after rain.ogg has turned NONE, so it holds against a finished sync and not
        // one still pending.
        assertTrue(cacheService.isCached("bell.ogg"));
    }

    /**
     * Checks that shuffle and repeat give their toasts, that shuffle changes only the play order,
     * and that the modes chosen carry over to a new screen and into the player.
     */
    @Test
    public void shuffleAndRepeatShowTheirToastAndAreKept() throws Exception {
        Audio450596 screen = Robolectric.buildActivity(Audio450596.class).setup().get();
        listed(screen);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffled, the rows keep their order: a tap plays the row's track, whatever the play order.
        String[] titles = app.getResources().getStringArray(R.array.Audio450596_track_titles);
        // Choosing shuffle on three times checks the row-to-track mapping against three separate
        // shuffle selections.
        for (int round = 0; round < 3; round++) {
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            for (int row = 0; row < titles.length; row++) {
                playRow(screen, row);
                assertEquals(titles[row], player.get().getNowPlayingText());
            }
        }
        // Next goes through every track once in the shuffled order, and Previous goes back.
        List<String> played = new ArrayList<>();
        // Playing starts on the last row, so with 3 titles three Next presses visit every track
        // and end back on row 2, which the next assertion checks.
        for (int i = 0; i < titles.length; i++) {
            click(screen, R.id.next);
            played.add(player.get().getNowPlayingText());
        }
        assertEquals(titles[titles.length - 1], played.get(titles.length - 1));
        assertEquals(new java.util.HashSet<>(Arrays.asList(titles)), new java.util.HashSet<>(played));
        click(screen, R.id.prev);
        // Prev steps back one place in the shuffled order, to the second of the three tracks
        // visited.
        assertEquals(played.get(titles.length - 2), player.get().getNowPlayingText());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // With shuffle off, Next from row 0 must give row 1 again.
        playRow(screen, 0);
        click(screen, R.id.next);
        assertEquals(titles[1], player.get().getNowPlayingText());
        // Shuffle was just turned off from the menu, so this indicator click turns it back on; the
        // repeat indicator's first click gives the one-track toast.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        Audio450596 next = Robolectric.buildActivity(Audio450596.class).setup().get();
        listed(next);
        Menu menu = shadowOf(next).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks reflect the modes the new
        // screen read on creation.
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The player only takes the screen's modes once Play starts it, so both are checked after
        // waitUntilPlaying.
        next.findViewById(R.id.play).performClick();
        waitUntilPlaying();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
    }

    /**
     * Compares the four track-info fields for an asset, a tagged and an untagged remote file and a
     * live stream served by a local HTTP host.
     */
    @Test
    public void trackInfoShowsTagsOfAssetsRemoteFilesAndLiveStreams() throws Exception {
        HttpServer server = startStreamHost();
        // The host listens on a port known only at run time, so the URLs are built from the bound
        // address.
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {

            Audio450596 screen = Robolectric.buildActivity(Audio450596.class).setup().get();
            listed(screen);
            // The asset's own tags supply the title and artist; the third field is empty for a
            // file.
            assertArrayEquals(new String[] {"Asset Tag", "Mivorio", "", "One second at 660 Hz"}, trackInfo(screen, 0));

            // A saved playlist of remote tracks, loaded through the screen's playlist manager.
            Playlist remote = new Playlist.PlaylistExpander("Audio450596/playlist_4", null).addTracks(
                    new String[] {host + "/tagged.mp3", host + "/plain.mp3", host + "/stream"},
                    new String[] {"Remote Song", "Plain Song", "Live Radio"},
                    new String[] {"A tagged file", "A file without tags", "A live stream"},
                    new String[] {"remote", "remote", "stream"}).build();
            new Playlist.PlaylistLoader(remote).save(app, "Audio450596_playlist.json");
            // The intent service is created and its onHandleIntent called directly with a second
            // copy of the same load intent, so the load runs synchronously on the test thread.
            Robolectric.buildIntentService(Audio450596_PlaylistManager.class,
                    Audio450596_PlaylistManager.createLoadIntent(app, "Audio450596_playlist.json")).create().get()
                    .onHandleIntent(Audio450596_PlaylistManager.createLoadIntent(app, "Audio450596_playlist.json"));
            // Idling lets the reloaded list reach the screen before its rows are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Remote Song", text(listed(screen).getChildAt(0), R.id.row_title));

            assertEquals("Remote Tag", trackInfo(screen, 0)[0]);
            // A file without tags falls back to its playlist title and description, with both tag
            // fields empty.
            assertArrayEquals(new String[] {"Plain Song", "", "", "A file without tags"}, trackInfo(screen, 1));
            String[] live = trackInfo(screen, 2);
            String separator = System.getProperty("line.separator");
            // For a live stream the first field joins the playlist title and the stream's current
            // title with a blank line between them.
            assertEquals("Live Radio" + separator + separator + "Now Live", live[0]);
            assertTrue(live[2], live[2].startsWith("Online") && live[2].contains("Listeners: 3 (2 unique)") && live[2].endsWith("Bitrate: 128 kbps"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Checks that a context-menu share names the row's track, and that the menu share names the
     * playing track instead.
     */
    @Test
    public void sharingSendsTheTrackOrWhatIsPlaying() throws Exception {
        Audio450596 screen = Robolectric.buildActivity(Audio450596.class).setup().get();
        listed(screen);
        contextItem(screen, 4, 1);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Birdsong", shared.getStringExtra(Intent.EXTRA_TEXT));

        listed(screen).getChildAt(2).performClick();
        waitUntilPlaying();
        shadowOf(screen).clickMenuItem(R.id.share);
        // Soft Rain is row 2 and is playing, so the menu share names it.
        assertEquals("Listening to Soft Rain", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Runs SetRingtoneService on track 0 of the resource playlist and checks the reply broadcast
     * and the new default ringtone.
     */
    @Test
    public void setRingtoneServiceMakesTheTrackTheRingtone() throws Exception {
        final List<String> answers = new ArrayList<>();
        // The receiver records every action it gets, so the equality check at the end also proves
        // the reply is sent exactly once.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, new IntentFilter(P + "SetRingtoneService.RINGTONE_SET"));
        Playlist playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio450596_track_files,
                R.array.Audio450596_track_titles, R.array.Audio450596_track_descriptions, R.array.Audio450596_track_types).build();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio450596/playlist_4");
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the work synchronously; the looper idle that follows delivers the
        // local broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(P + "SetRingtoneService.RINGTONE_SET"), answers);
        // Only the scheme and authority of the stored ringtone URI are checked.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString().startsWith("content://media/"));
    }

    /**
     * Starts the last track (index 2, Soft Rain) under each repeat mode and checks what follows
     * once it ends: OFF leaves an empty now-playing text and stops, ONE_TRACK replays Soft Rain,
     * ALL_TRACKS wraps to Morning Bell.
     */
    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() throws Exception {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        String[] after = {"", "Soft Rain", "Morning Bell"};
        for (int i = 0; i < modes.length; i++) {
            // A fresh playlist for each mode, so the position left by the previous round does not
            // carry over.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.key = "Audio450596/playlist_4";
            player.get().setPlaylist(expander.fromResources(app, R.array.Audio450596_track_files,
                    R.array.Audio450596_track_titles, R.array.Audio450596_track_descriptions, R.array.Audio450596_track_types).build());
            player.get().setRepeatMode(modes[i]);
            player.get().onStartCommand(new Intent(player.get().getPlayAction(), null, app, AudioService.class)
                    .putExtra(P + "extra.TRACK_INDEX", 2), 0, 0);
            // One second of looper time lets the service start the track; the next 60 seconds run
            // it past the 1:00 length shown on screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(player.get().isPlaying());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertEquals(modes[i].name(), after[i], player.get().getNowPlayingText());
            // Playback must have stopped under OFF (i is 0) and continued under both repeat modes.
            assertEquals(modes[i].name(), i > 0, player.get().isPlaying());
            if (i == 0) {
                // After the end, Play (with the list's index, now none) starts at the first track.
                player.get().onStartCommand(new Intent(player.get().getPlayAction(), null, app, AudioService.class)
                        .putExtra(P + "extra.TRACK_INDEX", player.get().getPlaylist().getCurrentIndex()), 0, 0);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertEquals("Morning Bell", player.get().getNowPlayingText());
            }
        }
    }
}
