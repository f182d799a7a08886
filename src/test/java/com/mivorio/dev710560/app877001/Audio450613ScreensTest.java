package com.mivorio.dev710560.app877001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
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

/** Audio450613 and Audio450614, each driven from its tile on the home screen, one job a test. */
@RunWith(RobolectricTestRunner.class)
public class Audio450613ScreensTest extends PlayerTestBase {
    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] SCREENS = new Class[] {Audio450613.class, Audio450614.class};
    private static final Class<?>[] MANAGERS = {Audio450613_PlaylistManager.class, Audio450614_PlaylistManager.class};

    private String[] titles(Class<?> screen) {
        String name = screen.getSimpleName() + "_track_titles";
        return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }

    private String[] descriptions(Class<?> screen) {
        String name = screen.getSimpleName() + "_track_descriptions";
        return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }

    private Activity open(Class<? extends Activity> screen) {
        return openFromHome(screen);
    }

    /** Saves a playlist as the screen's file and has the screen's manager LOAD it. */
    @SuppressWarnings("unchecked")
    private void load(int i, String[] files, String[] titles, String[] descriptions, String[] types) throws Exception {
        String name = SCREENS[i].getSimpleName();
        Playlist saved = new Playlist.PlaylistExpander(name + "/playlist", null).addTracks(files, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(saved).save(app, name + "_playlist.json");
        Intent intent = new Intent(P + name + ".PlaylistManager.action.LOAD", null, app, MANAGERS[i]);
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
        intent.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        Robolectric.buildIntentService((Class<? extends IntentService>) MANAGERS[i], intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playing() throws Exception {
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return player.get().isPlaying();
            }
        });
    }

    @Test
    public void eachScreenListsItsTracksAndALoadReplacesThem() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = open(SCREENS[i]);
            RecyclerView list = listed(screen);
            assertEquals(3, list.getChildCount());
            assertEquals(titles(SCREENS[i])[1], text(list.getChildAt(1), R.id.row_title));
            assertEquals(descriptions(SCREENS[i])[1], text(list.getChildAt(1), R.id.row_description));

            load(i, new String[] {"a.ogg", "b.ogg"}, new String[] {"Loaded A", "Loaded B"}, new String[] {"", ""}, new String[] {"asset", "asset"});
            list = listed(screen);
            assertEquals(2, list.getChildCount());
            assertEquals("Loaded B", text(list.getChildAt(1), R.id.row_title));
        }
    }

    @Test
    public void eachScreenPlaysFromItsRowsControlsMenuAndIntent() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            String[] titles = titles(SCREENS[i]);
            Activity screen = open(SCREENS[i]);
            View window = screen.getWindow().getDecorView();
            RecyclerView list = listed(screen);
            list.getChildAt(1).performClick();
            playing();
            assertEquals(titles[1], text(window, R.id.track_title));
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
            assertTrue(player.get().getPosition() >= 30000);
            click(screen, R.id.next);
            assertEquals(titles[2], text(window, R.id.track_title));
            click(screen, R.id.prev);
            assertEquals(titles[1], player.get().getNowPlayingText());

            shadowOf(screen).clickMenuItem(R.id.stop);
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isStopped();
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.no_track), text(window, R.id.track_title));

            Robolectric.buildActivity(SCREENS[i], new Intent(app, SCREENS[i]).putExtra("AutoPlayTrack", 2)).setup();
            playing();
            assertEquals(titles[2], player.get().getNowPlayingText());
            player.get().onStartCommand(new Intent(player.get().getStopAction(), null, app, AudioService.class), 0, 0);
        }
    }

    @Test
    public void eachScreenSwitchesShuffleAndRepeatAndKeepsThem() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            // The screens share their modes, so each starts from a new user's.
            app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
            Activity screen = open(SCREENS[i]);
            listed(screen);
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

            Activity next = Robolectric.buildActivity(SCREENS[i]).setup().get();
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
    public void eachScreenShowsTrackInfoOfAssetsRemoteFilesAndLiveStreams() throws Exception {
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
                Activity screen = open(SCREENS[i]);
                listed(screen);
                assertArrayEquals(new String[] {"Asset Tag", "Mivorio", "", descriptions(SCREENS[i])[0]}, trackInfo(screen, 0));

                load(i, new String[] {host + "/tagged.mp3", host + "/plain.mp3", host + "/stream"},
                        new String[] {"Remote Song", "Plain Song", "Live Radio"},
                        new String[] {"A tagged file", "A file without tags", "A live stream"},
                        new String[] {"remote", "remote", "stream"});
                assertEquals("Remote Tag", trackInfo(screen, 0)[0]);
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
    public void eachScreenSharesATrackAndWhatIsPlaying() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            String[] titles = titles(SCREENS[i]);
            Activity screen = open(SCREENS[i]);
            listed(screen);
            contextItem(screen, 4, 1);
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertEquals("Listening to " + titles[1], shared.getStringExtra(Intent.EXTRA_TEXT));

            listed(screen).getChildAt(2).performClick();
            playing();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + titles[2], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
