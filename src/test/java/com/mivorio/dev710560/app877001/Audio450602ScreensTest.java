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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** The player screens Audio450602, Audio450604 and Audio450605, each driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio450602ScreensTest extends PlayerTestBase {
    static final Class<?>[] SCREENS = {Audio450602.class, Audio450604.class, Audio450605.class};
    static final String[][] TITLES = {{"Harbor Bell", "Gulls", "Waves"}, {"Wind Chime", "Night Wind", "Brook"},
            {"Temple Gong", "Crickets", "Campfire"}};
    static final String[] KEYS = {"Audio450602/playlist_7", "Audio450604/playlist_8", "Audio450605/playlist_9"};

    @SuppressWarnings("unchecked")
    static Class<Activity> screen(int i) {
        return (Class<Activity>) SCREENS[i];
    }

    /** Saves the playlist as the screen's file and has the screen's playlist manager LOAD it. */
    void loadThroughManager(int i, Playlist playlist) throws IOException {
        String file = SCREENS[i].getSimpleName() + "_playlist.json";
        new Playlist.PlaylistLoader(playlist).save(app, file);
        if (i == 0) {
            Intent load = Audio450602_PlaylistManager.createLoadIntent(app, file);
            Robolectric.buildIntentService(Audio450602_PlaylistManager.class, load).create().get().onHandleIntent(load);
        } else if (i == 1) {
            Intent load = Audio450604_PlaylistManager.createLoadIntent(app, file);
            Robolectric.buildIntentService(Audio450604_PlaylistManager.class, load).create().get().onHandleIntent(load);
        } else {
            Intent load = Audio450605_PlaylistManager.createLoadIntent(app, file);
            Robolectric.buildIntentService(Audio450605_PlaylistManager.class, load).create().get().onHandleIntent(load);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitUntilPlaying() throws Exception {
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return player.get().isPlaying();
            }
        });
    }

    @Test
    public void eachScreenListsItsTracksAndTakesALoadedPlaylist() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = openFromHome(screen(i));
            assertEquals(app.getString(app.getResources().getIdentifier(SCREENS[i].getSimpleName() + "_activity_title", "string", app.getPackageName())),
                    ((MivorioActivity) screen).getSupportActionBar().getTitle().toString());
            RecyclerView list = listed(screen);
            assertEquals(3, list.getChildCount());
            for (int row = 0; row < 3; row++) {
                assertEquals(TITLES[i][row], text(list.getChildAt(row), R.id.row_title));
            }

            Playlist loaded = new Playlist.PlaylistExpander(KEYS[i], null).addTracks(new String[] {"b.ogg", "a.ogg"},
                    new String[] {"Loaded B", "Loaded A"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
            loadThroughManager(i, loaded);
            list = listed(screen);
            assertEquals(2, list.getChildCount());
            assertEquals("Loaded A", text(list.getChildAt(1), R.id.row_title));
            screen.finish();
        }
    }

    @Test
    public void eachScreenPlaysPausesSkipsSeeksAndStops() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = openFromHome(screen(i));
            View window = screen.getWindow().getDecorView();
            RecyclerView list = listed(screen);
            list.getChildAt(1).performClick();
            waitUntilPlaying();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(TITLES[i][1], text(window, R.id.track_title));
            assertEquals("1:00", text(window, R.id.time_total));
            assertEquals(View.GONE, window.findViewById(R.id.play).getVisibility());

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
            assertTrue(player.get().getPosition() >= 30000);

            click(screen, R.id.next);
            assertEquals(TITLES[i][2], text(window, R.id.track_title));
            click(screen, R.id.prev);
            assertEquals(TITLES[i][1], player.get().getNowPlayingText());

            shadowOf(screen).clickMenuItem(R.id.stop);
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isStopped();
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.no_track), text(window, R.id.track_title));
            screen.finish();

            ActivityController<Activity> auto = Robolectric.buildActivity(screen(i), new Intent(app, SCREENS[i]).putExtra("AutoPlayTrack", 2)).setup();
            waitUntilPlaying();
            assertEquals(TITLES[i][2], player.get().getNowPlayingText());
            auto.pause().stop().destroy();
            player.get().onStartCommand(new Intent(player.get().getStopAction(), null, app, AudioService.class), 0, 0);
        }
    }

    @Test
    public void shuffleAndRepeatShowTheirToastsAndAreKept() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
            Activity screen = Robolectric.buildActivity(screen(i)).setup().get();
            listed(screen);
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
            screen.finish();

            Activity next = Robolectric.buildActivity(screen(i)).setup().get();
            listed(next);
            Menu menu = shadowOf(next).getOptionsMenu();
            next.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            next.findViewById(R.id.play).performClick();
            waitUntilPlaying();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
            player.get().onStartCommand(new Intent(player.get().getStopAction(), null, app, AudioService.class), 0, 0);
            next.finish();
        }
    }

    @Test
    public void trackInfoShowsTagsOfAssetsRemoteFilesAndLiveStreams() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>4,1,9,100,2,96,On Air</body></html>".getBytes("UTF-8");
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
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
            DataSource tagged = DataSource.toDataSource(host + "/tagged.mp3", new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
            String separator = System.getProperty("line.separator");

            for (int i = 0; i < SCREENS.length; i++) {
                Activity screen = Robolectric.buildActivity(screen(i)).setup().get();
                listed(screen);
                String[] asset = trackInfo(screen, 0);
                assertEquals(TITLES[i][0], asset[0]);
                assertEquals("Mivorio", asset[1]);

                Playlist remote = new Playlist.PlaylistExpander(KEYS[i], null).addTracks(
                        new String[] {host + "/tagged.mp3", host + "/plain.mp3", host + "/stream"},
                        new String[] {"Remote Song", "Plain Song", "Live Radio"},
                        new String[] {"A tagged file", "A file without tags", "A live stream"},
                        new String[] {"remote", "remote", "stream"}).build();
                loadThroughManager(i, remote);
                assertEquals("Remote Song", text(listed(screen).getChildAt(0), R.id.row_title));

                assertArrayEquals(new String[] {"Remote Song", "Remote Artist", "", "A tagged file"}, trackInfo(screen, 0));
                assertArrayEquals(new String[] {"Plain Song", "", "", "A file without tags"}, trackInfo(screen, 1));
                String[] live = trackInfo(screen, 2);
                assertEquals("Live Radio" + separator + separator + "On Air", live[0]);
                assertTrue(live[2], live[2].startsWith("Online") && live[2].contains("Listeners: 4 (2 unique)") && live[2].endsWith("Bitrate: 96 kbps"));
                screen.finish();
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sharingSendsTheTrackOrWhatIsPlaying() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = Robolectric.buildActivity(screen(i)).setup().get();
            listed(screen);
            contextItem(screen, 4, 1);
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertEquals("Listening to " + TITLES[i][1], shared.getStringExtra(Intent.EXTRA_TEXT));

            listed(screen).getChildAt(2).performClick();
            waitUntilPlaying();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + TITLES[i][2], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            player.get().onStartCommand(new Intent(player.get().getStopAction(), null, app, AudioService.class), 0, 0);
            screen.finish();
        }
    }
}
