package com.mivorio.dev710560.app877001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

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
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** Audio450630 and Audio450632, each driven as a user drives it from the home screen's tile. */
@RunWith(RobolectricTestRunner.class)
public class Audio450630ScreensTest extends PlayerTestBase {
    @SuppressWarnings("unchecked")
    static final Class<? extends Activity>[] SCREENS = new Class[] {Audio450630.class, Audio450632.class};
    static final String[][] TITLES = {{"Low Tone", "Middle Tone", "High Tone"}, {"Track 1", "Track 2", "Track 3"}};
    static final String[][] DESCRIPTIONS = {{"One second at 330 Hz", "One second at 880 Hz", "One second at 1500 Hz"},
            {"One second at 440 Hz", "One second at 550 Hz", "One second at 660 Hz"}};
    static final String[] KEYS = {"Audio450630/playlist_26", "Audio450632/playlist_28"};
    final List<Activity> opened = new ArrayList<>();

    /** Opens the screen from its tile; it is stopped after the test, so its receivers hear no later test. */
    Activity open(Class<? extends Activity> screenClass) {
        Activity screen = openFromHome(screenClass);
        opened.add(screen);
        return screen;
    }

    @After
    public void stopScreens() {
        for (Activity screen : opened) {
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        }
    }

    /** Saves the playlist as the screen's file and has the screen's playlist manager LOAD it. */
    void load(Class<? extends Activity> screen, Playlist playlist) throws Exception {
        String file = screen.getSimpleName() + "_playlist.json";
        new Playlist.PlaylistLoader(playlist).save(app, file);
        Class<?> manager = Class.forName(screen.getName() + "_PlaylistManager");
        Method createLoadIntent = manager.getDeclaredMethod("createLoadIntent", android.content.Context.class, String.class);
        createLoadIntent.setAccessible(true);
        Intent intent = (Intent) createLoadIntent.invoke(null, app, file);
        IntentService service = (IntentService) Robolectric.buildIntentService((Class<IntentService>) manager, intent).create().get();
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Playlist remote(String key, String host) {
        return new Playlist.PlaylistExpander(key, null).addTracks(
                new String[] {host + "/tagged.mp3", host + "/plain.mp3", host + "/stream"},
                new String[] {"Remote Song", "Plain Song", "Live Radio"},
                new String[] {"A tagged file", "A file without tags", "A live stream"},
                new String[] {"remote", "remote", "stream"}).build();
    }

    @Test
    public void tileListsTheTracksAndALoadReplacesThem() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = open(SCREENS[s]);
            assertEquals(app.getString(app.getResources().getIdentifier(SCREENS[s].getSimpleName() + "_activity_title", "string", app.getPackageName())),
                    ((MivorioActivity) screen).getSupportActionBar().getTitle());
            RecyclerView list = listed(screen);
            assertEquals(3, list.getChildCount());
            for (int i = 0; i < 3; i++) {
                assertEquals(TITLES[s][i], text(list.getChildAt(i), R.id.row_title));
                assertEquals(DESCRIPTIONS[s][i], text(list.getChildAt(i), R.id.row_description));
            }
            load(SCREENS[s], remote(KEYS[s], "http://127.0.0.1:1"));
            assertEquals("Live Radio", text(listed(screen).getChildAt(2), R.id.row_title));
            // "Go to current track" is fixed off in these screens.
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tappedTrackPlaysAndControlsDriveThePlayer() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = open(SCREENS[s]);
            View window = screen.getWindow().getDecorView();
            RecyclerView list = listed(screen);
            list.getChildAt(1).performClick();
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isPlaying();
                }
            });
            assertEquals(TITLES[s][1], text(window, R.id.track_title));
            assertEquals("1:00", text(window, R.id.time_total));
            assertTrue(list.getChildAt(1).isActivated());

            SeekBar seekBar = (SeekBar) window.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
            assertEquals("0:30", text(window, R.id.time_current));
            click(screen, R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, player.get().getState());
            assertEquals(View.VISIBLE, window.findViewById(R.id.play).getVisibility());
            click(screen, R.id.play);
            assertTrue(player.get().isPlaying());
            assertTrue(player.get().getPosition() >= 30000);

            click(screen, R.id.next);
            assertEquals(TITLES[s][2], text(window, R.id.track_title));
            click(screen, R.id.next);
            assertEquals(TITLES[s][0], player.get().getNowPlayingText());
            click(screen, R.id.prev);
            assertEquals(TITLES[s][2], player.get().getNowPlayingText());

            shadowOf(screen).clickMenuItem(R.id.stop);
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isStopped();
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.no_track), text(window, R.id.track_title));

            // The AutoPlayTrack extra starts its track when the player is stopped.
            opened.add(Robolectric.buildActivity(SCREENS[s], new Intent(app, SCREENS[s]).putExtra("AutoPlayTrack", 2)).setup().get());
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isPlaying();
                }
            });
            assertEquals(TITLES[s][2], player.get().getNowPlayingText());
            shadowOf(app).clearStartedServices();
            player.get().onStartCommand(new Intent(player.get().getStopAction(), null, app, AudioService.class), 0, 0);
        }
    }

    @Test
    public void shuffleAndRepeatShowTheirToastAndAreKept() throws Exception {
        int[] shuffleToasts = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off};
        int[] repeatToasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int s = 0; s < SCREENS.length; s++) {
            app.getSharedPreferences(P + "AudioActivity", 0).edit().clear().commit();
            Activity screen = open(SCREENS[s]);
            listed(screen);
            for (int toast : shuffleToasts) {
                screen.findViewById(R.id.indicator_shuffle).performClick();
                assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
            }
            for (int toast : repeatToasts) {
                screen.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
            }
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

            Activity next = open(SCREENS[s]);
            listed(next);
            Menu menu = shadowOf(next).getOptionsMenu();
            next.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            next.findViewById(R.id.play).performClick();
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isPlaying();
                }
            });
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
            player.get().onStartCommand(new Intent(player.get().getStopAction(), null, app, AudioService.class), 0, 0);
        }
    }

    @Test
    public void trackInfoShowsTitleAndDescriptionOfFilesAndTheStatusOfLiveStreams() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>3,1,9,100,2,128,Now Live</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The host's media framework knows tags of the asset files and of one remote file:
            // these screens show a file's own title and description, never its tags.
            DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
                @Override
                public String toString(FileDescriptor fd, long offset) {
                    return "asset";
                }
            });
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Tag");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            DataSource tagged = DataSource.toDataSource(host + "/tagged.mp3", new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Tag");
            String separator = System.getProperty("line.separator");

            for (int s = 0; s < SCREENS.length; s++) {
                Activity screen = open(SCREENS[s]);
                listed(screen);
                assertArrayEquals(new String[] {TITLES[s][0], "", "", DESCRIPTIONS[s][0]}, trackInfo(screen, 0));

                load(SCREENS[s], remote(KEYS[s], host));
                assertEquals("Remote Song", text(listed(screen).getChildAt(0), R.id.row_title));
                assertArrayEquals(new String[] {"Remote Song", "", "", "A tagged file"}, trackInfo(screen, 0));
                assertArrayEquals(new String[] {"Plain Song", "", "", "A file without tags"}, trackInfo(screen, 1));
                String[] live = trackInfo(screen, 2);
                assertEquals("Live Radio" + separator + separator + "Now Live", live[0]);
                assertTrue(live[2], live[2].startsWith("Online") && live[2].contains("Listeners: 3 (2 unique)") && live[2].endsWith("Bitrate: 128 kbps"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sharingSendsTheTrackOrWhatIsPlaying() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = open(SCREENS[s]);
            listed(screen);
            contextItem(screen, 4, 1);
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertEquals("Listening to " + TITLES[s][1], shared.getStringExtra(Intent.EXTRA_TEXT));

            listed(screen).getChildAt(2).performClick();
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isPlaying();
                }
            });
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + TITLES[s][2], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            player.get().onStartCommand(new Intent(player.get().getStopAction(), null, app, AudioService.class), 0, 0);
        }
    }
}
