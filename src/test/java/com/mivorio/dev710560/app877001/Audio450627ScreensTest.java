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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** The player screens Audio450627 and Audio450629, each job driven on every screen in turn. */
@RunWith(RobolectricTestRunner.class)
public class Audio450627ScreensTest extends PlayerTestBase {
    static final Class<?>[] SCREENS = {Audio450627.class, Audio450629.class};
    static final String[][] TITLES = {{"Dusk Chime", "Crickets", "Evening Wind"}, {"Waves", "Gull", "Buoy Bell"}};
    static final String[] KEYS = {"Audio450627/playlist_24", "Audio450629/playlist_25"};

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> screen(int i) {
        return (Class<? extends Activity>) SCREENS[i];
    }

    /** Saves the playlist as the screen's playlist file and has the screen's manager LOAD it. */
    void loadThroughManager(int i, Playlist playlist) throws Exception {
        String name = SCREENS[i].getSimpleName();
        new Playlist.PlaylistLoader(playlist).save(app, name + "_playlist.json");
        if (i == 0) {
            Intent load = Audio450627_PlaylistManager.createLoadIntent(app, name + "_playlist.json");
            Robolectric.buildIntentService(Audio450627_PlaylistManager.class, load).create().get().onHandleIntent(load);
        } else {
            Intent load = Audio450629_PlaylistManager.createLoadIntent(app, name + "_playlist.json");
            Robolectric.buildIntentService(Audio450629_PlaylistManager.class, load).create().get().onHandleIntent(load);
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
    public void eachScreenListsItsTracksAndALoadReplacesThem() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = openFromHome(screen(i));
            RecyclerView list = listed(screen);
            assertEquals(3, list.getChildCount());
            assertEquals(TITLES[i][1], text(list.getChildAt(1), R.id.row_title));

            Playlist loaded = new Playlist.PlaylistExpander(KEYS[i], null).addTracks(new String[] {"a.ogg", "b.ogg"},
                    new String[] {"Loaded A", "Loaded B"}, new String[] {"First", "Second"}, new String[] {"asset", "asset"}).build();
            loadThroughManager(i, loaded);
            list = listed(screen);
            assertEquals(2, list.getChildCount());
            assertEquals("Loaded B", text(list.getChildAt(1), R.id.row_title));
            assertEquals("Second", text(list.getChildAt(1), R.id.row_description));
        }
    }

    @Test
    public void tapsAndControlsPlayPauseSkipSeekAndStop() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = openFromHome(screen(i));
            View window = screen.getWindow().getDecorView();
            RecyclerView list = listed(screen);
            list.getChildAt(1).performClick();
            waitUntilPlaying();
            assertEquals(TITLES[i][1], text(window, R.id.track_title));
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

            Robolectric.buildActivity(screen(i), new Intent(app, screen(i)).putExtra("AutoPlayTrack", 2)).setup();
            waitUntilPlaying();
            assertEquals(TITLES[i][2], player.get().getNowPlayingText());
            shadowOf(screen).clickMenuItem(R.id.stop);
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isStopped();
                }
            });
        }
    }

    @Test
    public void shuffleAndRepeatShowTheirToastsAndAreKept() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            // The screens keep their modes in one shared preferences file; each starts from none.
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
        }
    }

    @Test
    public void trackInfoShowsAssetAndRemoteTagsAndAStreamsStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>5,1,9,100,4,64,On Air</body></html>".getBytes("UTF-8");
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
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Tag");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            DataSource tagged = DataSource.toDataSource(host + "/tagged.mp3", new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Tag");
            String separator = System.getProperty("line.separator");

            for (int i = 0; i < SCREENS.length; i++) {
                Activity screen = Robolectric.buildActivity(screen(i)).setup().get();
                listed(screen);
                assertEquals("Mivorio", trackInfo(screen, 0)[1]);

                Playlist remote = new Playlist.PlaylistExpander(KEYS[i], null).addTracks(
                        new String[] {host + "/tagged.mp3", host + "/plain.mp3", host + "/stream"},
                        new String[] {"Remote Song", "Plain Song", "Live Radio"},
                        new String[] {"A tagged file", "A file without tags", "A live stream"},
                        new String[] {"remote", "remote", "stream"}).build();
                loadThroughManager(i, remote);
                listed(screen);
                assertEquals("Remote Tag", trackInfo(screen, 0)[0]);
                assertArrayEquals(new String[] {"Plain Song", "", "", "A file without tags"}, trackInfo(screen, 1));
                String[] live = trackInfo(screen, 2);
                assertEquals("Live Radio" + separator + separator + "On Air", live[0]);
                assertTrue(live[2], live[2].startsWith("Online") && live[2].contains("Listeners: 5 (4 unique)"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sharingSendsTheRowsTrackOrWhatIsPlaying() throws Exception {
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
        }
    }
}
