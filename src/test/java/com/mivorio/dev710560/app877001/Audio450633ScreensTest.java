package com.mivorio.dev710560.app877001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** The player screens Audio450633 and Audio450634, each job driven on every one of them. */
@RunWith(RobolectricTestRunner.class)
public class Audio450633ScreensTest extends PlayerTestBase {
    @SuppressWarnings("unchecked")
    static final Class<? extends Activity>[] SCREENS = new Class[] {Audio450633.class, Audio450634.class};
    static final String[][] TITLES = {{"Track 1", "Track 2", "Track 3"}, {"Chime", "Hum", "Whistle"}};
    static final String[][] DESCRIPTIONS = {{"One second at 440 Hz", "One second at 550 Hz", "One second at 660 Hz"},
            {"One second at 880 Hz", "One second at 220 Hz", "One second at 1760 Hz"}};

    /**
     * The screens stay open after a test, and their receivers with them in the support library's
     * LocalBroadcastManager, which outlives the test; the next test gets a manager of its own.
     */
    @After
    public void dropReceivers() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    void playing() throws Exception {
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return player.get().isPlaying();
            }
        });
    }

    /** Saves the playlist as the screen's playlist file and has the screen's manager LOAD it. */
    void load(Class<? extends Activity> screen, Playlist playlist) throws Exception {
        String file = screen.getSimpleName() + "_playlist.json";
        new Playlist.PlaylistLoader(playlist).save(app, file);
        if (screen == Audio450633.class) {
            Intent load = Audio450633_PlaylistManager.createLoadIntent(app, file);
            Robolectric.buildIntentService(Audio450633_PlaylistManager.class, load).create().get().onHandleIntent(load);
        } else {
            Intent load = Audio450634_PlaylistManager.createLoadIntent(app, file);
            Robolectric.buildIntentService(Audio450634_PlaylistManager.class, load).create().get().onHandleIntent(load);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItsTracksAndALoadedPlaylistReplacesThem() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = openFromHome(SCREENS[s]);
            RecyclerView list = listed(screen);
            assertEquals(3, list.getChildCount());
            for (int i = 0; i < 3; i++) {
                assertEquals(TITLES[s][i], text(list.getChildAt(i), R.id.row_title));
                assertEquals(DESCRIPTIONS[s][i], text(list.getChildAt(i), R.id.row_description));
            }

            load(SCREENS[s], new Playlist.PlaylistExpander(SCREENS[s].getSimpleName(), null).addTracks(
                    new String[] {"http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3"}, new String[] {"Song A", "Song B"},
                    new String[] {"First", "Second"}, new String[] {"remote", "remote"}).build());
            list = listed(screen);
            assertEquals(2, list.getChildCount());
            assertEquals("Song B", text(list.getChildAt(1), R.id.row_title));
        }
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = openFromHome(SCREENS[s]);
            View window = screen.getWindow().getDecorView();
            RecyclerView list = listed(screen);
            list.getChildAt(1).performClick();
            playing();
            assertEquals(TITLES[s][1], text(window, R.id.track_title));
            assertEquals("1:00", text(window, R.id.time_total));
            assertTrue(list.getChildAt(1).isActivated());

            SeekBar seekBar = (SeekBar) window.findViewById(R.id.seekbar);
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
            click(screen, R.id.play);
            assertTrue(player.get().isPlaying());
            assertEquals(View.VISIBLE, window.findViewById(R.id.pause).getVisibility());

            click(screen, R.id.next);
            assertEquals(TITLES[s][2], text(window, R.id.track_title));
            click(screen, R.id.next);
            assertEquals(TITLES[s][0], player.get().getNowPlayingText());
            click(screen, R.id.prev);
            assertEquals(TITLES[s][2], player.get().getNowPlayingText());
            assertTrue(list.getChildAt(2).isActivated());

            shadowOf(screen).clickMenuItem(R.id.stop);
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isStopped();
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.no_track), text(window, R.id.track_title));

            Robolectric.buildActivity(SCREENS[s], new Intent(app, SCREENS[s]).putExtra("AutoPlayTrack", 2)).setup();
            playing();
            assertEquals(TITLES[s][2], player.get().getNowPlayingText());
            player.get().onStartCommand(new Intent(player.get().getStopAction(), null, app, AudioService.class), 0, 0);
        }
    }

    @Test
    public void shuffleAndRepeatShowTheirToastsAndAreKept() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
            Activity screen = openFromHome(screenClass);
            listed(screen);
            for (int toast : new int[] {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off}) {
                screen.findViewById(R.id.indicator_shuffle).performClick();
                assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
            }
            for (int toast : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
                screen.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
            }
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

            Activity next = Robolectric.buildActivity(screenClass).setup().get();
            listed(next);
            Menu menu = shadowOf(next).getOptionsMenu();
            next.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            next.findViewById(R.id.play).performClick();
            playing();
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
            player.get().onStartCommand(new Intent(player.get().getStopAction(), null, app, AudioService.class), 0, 0);
        }
    }

    @Test
    public void trackInfoShowsTagsOfAssetsRemoteFilesAndLiveStreams() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>4,1,9,100,2,64,On Air</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
                @Override
                public String toString(FileDescriptor fd, long offset) {
                    return "asset";
                }
            });
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            DataSource tagged = DataSource.toDataSource(host + "/tagged.mp3", new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");

            for (int s = 0; s < SCREENS.length; s++) {
                Activity screen = openFromHome(SCREENS[s]);
                listed(screen);
                assertArrayEquals(new String[] {TITLES[s][0], "Mivorio", "", DESCRIPTIONS[s][0]}, trackInfo(screen, 0));

                load(SCREENS[s], new Playlist.PlaylistExpander(SCREENS[s].getSimpleName(), null).addTracks(
                        new String[] {host + "/tagged.mp3", host + "/plain.mp3", host + "/stream"},
                        new String[] {"Remote Song", "Plain Song", "Live Radio"},
                        new String[] {"A tagged file", "A file without tags", "A live stream"},
                        new String[] {"remote", "remote", "stream"}).build());
                assertEquals("Remote Song", text(listed(screen).getChildAt(0), R.id.row_title));
                assertArrayEquals(new String[] {"Remote Song", "Remote Artist", "", "A tagged file"}, trackInfo(screen, 0));
                assertArrayEquals(new String[] {"Plain Song", "", "", "A file without tags"}, trackInfo(screen, 1));
                String[] live = trackInfo(screen, 2);
                String separator = System.getProperty("line.separator");
                assertEquals("Live Radio" + separator + separator + "On Air", live[0]);
                assertTrue(live[2], live[2].startsWith("Online") && live[2].contains("Listeners: 4 (2 unique)") && live[2].endsWith("Bitrate: 64 kbps"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = openFromHome(SCREENS[s]);
            listed(screen);
            contextItem(screen, 4, 1);
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertEquals("Listening to " + TITLES[s][1], shared.getStringExtra(Intent.EXTRA_TEXT));

            listed(screen).getChildAt(2).performClick();
            playing();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + TITLES[s][2], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            player.get().onStartCommand(new Intent(player.get().getStopAction(), null, app, AudioService.class), 0, 0);
        }
    }
}
