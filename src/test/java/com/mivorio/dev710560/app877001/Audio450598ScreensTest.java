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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** The player screens Audio450598 and Audio450600, each driven as a user drives it, one after the other. */
@RunWith(RobolectricTestRunner.class)
public class Audio450598ScreensTest extends PlayerTestBase {
    static final String[] SCREENS = {"Audio450598", "Audio450600"};
    static final String[] KEYS = {"Audio450598/playlist_5", "Audio450600/playlist_6"};
    static final String[][] FILES = {{"chime.ogg", "crickets.ogg", "wind.ogg"}, {"owl.ogg", "brook.ogg", "night_rain.ogg"}};
    static final String[][] TITLES = {{"Evening Chime", "Crickets", "Evening Wind"}, {"Night Owl", "Brook", "Night Rain"}};
    static final String[] FIRST_DESCRIPTIONS = {"One second at 880 Hz", "One second at 330 Hz"};

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> screenClass(int s) throws Exception {
        return (Class<? extends Activity>) Class.forName(P + SCREENS[s]);
    }

    Activity start(int s, int autoPlayTrack) throws Exception {
        Intent intent = new Intent(app, screenClass(s)).putExtra("AutoPlayTrack", autoPlayTrack);
        return Robolectric.buildActivity(screenClass(s), intent).setup().get();
    }

    /** Saves a playlist as the screen's file and has its playlist manager LOAD it, which broadcasts it to the screen. */
    @SuppressWarnings("unchecked")
    void load(int s, Playlist playlist) throws Exception {
        String file = SCREENS[s] + "_playlist.json";
        new Playlist.PlaylistLoader(playlist).save(app, file);
        Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(P + SCREENS[s] + "_PlaylistManager");
        Intent intent = new Intent(P + SCREENS[s] + ".PlaylistManager.action.LOAD", null, app, manager)
                .putExtra(P + "PlaylistManager.extra.FILENAME", file).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void playing(final String title) throws Exception {
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return player.get().isPlaying() && title.equals(player.get().getNowPlayingText());
            }
        });
    }

    @Test
    public void eachScreenListsItsTracksFromItsTileAndALoadReplacesThem() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = openFromHome(screenClass(s));
            RecyclerView list = listed(screen);
            assertEquals(3, list.getChildCount());
            for (int i = 0; i < 3; i++) {
                assertEquals(TITLES[s][i], text(list.getChildAt(i), R.id.row_title));
            }
            load(s, new Playlist.PlaylistExpander(KEYS[s], null).addTracks(new String[] {FILES[s][2], FILES[s][0]},
                    new String[] {"Loaded One", "Loaded Two"}, new String[] {"First", "Second"}, new String[] {"asset", "asset"}).build());
            list = listed(screen);
            assertEquals(2, list.getChildCount());
            assertEquals("Loaded One", text(list.getChildAt(0), R.id.row_title));
            assertEquals("Second", text(list.getChildAt(1), R.id.row_description));
        }
    }

    @Test
    public void eachScreenPlaysPausesSkipsSeeksAndStops() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = openFromHome(screenClass(s));
            View window = screen.getWindow().getDecorView();
            RecyclerView list = listed(screen);
            list.getChildAt(1).performClick();
            playing(TITLES[s][1]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(TITLES[s][1], text(window, R.id.track_title));
            assertEquals("1:00", text(window, R.id.time_total));
            assertTrue(list.getChildAt(1).isActivated());

            SeekBar seekBar = (SeekBar) window.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
            assertEquals("0:30", text(window, R.id.time_current));
            click(screen, R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, player.get().getState());
            assertTrue(player.get().getPosition() >= 30000);
            assertEquals(View.VISIBLE, window.findViewById(R.id.play).getVisibility());
            click(screen, R.id.play);
            assertTrue(player.get().isPlaying());

            click(screen, R.id.next);
            assertEquals(TITLES[s][2], text(window, R.id.track_title));
            click(screen, R.id.prev);
            click(screen, R.id.prev);
            assertEquals(TITLES[s][0], player.get().getNowPlayingText());
            assertTrue(list.getChildAt(0).isActivated());

            shadowOf(screen).clickMenuItem(R.id.stop);
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isStopped();
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.no_track), text(window, R.id.track_title));

            start(s, 2);
            playing(TITLES[s][2]);
        }
    }

    @Test
    public void eachScreenSwitchesShuffleAndRepeatAndKeepsThem() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            // The screens keep their modes in one preferences file; each starts here from the defaults.
            app.getSharedPreferences(P + "AudioActivity", 0).edit().clear().commit();
            Activity screen = start(s, -1);
            listed(screen);
            int[] buttons = {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat};
            int[] toasts = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off, R.string.repeating_current_song,
                    R.string.repeating_all_songs, R.string.repeat_is_off};
            for (int i = 0; i < buttons.length; i++) {
                screen.findViewById(buttons[i]).performClick();
                assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            }
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

            Activity next = start(s, -1);
            listed(next);
            Menu menu = shadowOf(next).getOptionsMenu();
            next.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            next.findViewById(R.id.play).performClick();
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isPlaying();
                }
            });
            assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        }
    }

    @Test
    public void eachScreenShowsTheTagsOfAssetsAndRemoteFilesAndAStreamsStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>5,1,8,50,4,96,Night Show</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The host's media framework knows the tags of the asset files and of one remote file.
            DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
                @Override
                public String toString(FileDescriptor fd, long offset) {
                    return "asset";
                }
            });
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
            DataSource tagged = DataSource.toDataSource(host + "/tagged.mp3", new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
            String separator = System.getProperty("line.separator");

            for (int s = 0; s < SCREENS.length; s++) {
                Activity screen = start(s, -1);
                listed(screen);
                assertArrayEquals(new String[] {TITLES[s][0], "Mivorio", "", FIRST_DESCRIPTIONS[s]}, trackInfo(screen, 0));

                load(s, new Playlist.PlaylistExpander(KEYS[s], null).addTracks(
                        new String[] {host + "/tagged.mp3", host + "/plain.mp3", host + "/stream"},
                        new String[] {"Remote Song", "Plain Song", "Live Radio"},
                        new String[] {"A tagged file", "A file without tags", "A live stream"},
                        new String[] {"remote", "remote", "stream"}).build());
                assertEquals("Remote Song", text(listed(screen).getChildAt(0), R.id.row_title));
                assertArrayEquals(new String[] {"Remote Song", "Remote Artist", "", "A tagged file"}, trackInfo(screen, 0));
                assertArrayEquals(new String[] {"Plain Song", "", "", "A file without tags"}, trackInfo(screen, 1));
                String[] live = trackInfo(screen, 2);
                assertEquals("Live Radio" + separator + separator + "Night Show", live[0]);
                assertTrue(live[2], live[2].startsWith("Online") && live[2].contains("Listeners: 5 (4 unique)") && live[2].endsWith("Bitrate: 96 kbps"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eachScreenSharesATrackAndWhatIsPlaying() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = start(s, -1);
            listed(screen);
            contextItem(screen, 4, 1);
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertEquals("Listening to " + TITLES[s][1], shared.getStringExtra(Intent.EXTRA_TEXT));

            listed(screen).getChildAt(2).performClick();
            playing(TITLES[s][2]);
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + TITLES[s][2], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
