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

/** The player screens Audio450607 and Audio450612, each driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio450607ScreensTest extends PlayerTestBase {
    static final Class<?>[] SCREENS = {Audio450607.class, Audio450612.class};
    static final Class<?>[] MANAGERS = {Audio450607_PlaylistManager.class, Audio450612_PlaylistManager.class};
    static final String[] KEYS = {"Audio450607/playlist_10", "Audio450612/playlist_12"};
    static final String[][] TITLES = {{"Evening Chime", "Wind", "Cricket"}, {"Night Owl", "Waves", "Clock"}};
    static final String[] FIRST_DESCRIPTIONS = {"One second at 330 Hz", "One second at 440 Hz"};

    @SuppressWarnings("unchecked")
    Activity open(int screen) {
        return Robolectric.buildActivity((Class<Activity>) SCREENS[screen]).setup().get();
    }

    /** Saves a playlist as the screen's file and has the screen's manager LOAD it. */
    @SuppressWarnings("unchecked")
    void load(int screen, Playlist playlist) throws IOException {
        String name = SCREENS[screen].getSimpleName();
        new Playlist.PlaylistLoader(playlist).save(app, name + "_playlist.json");
        Intent intent = new Intent(P + name + ".PlaylistManager.action.LOAD", null, app, MANAGERS[screen]);
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
        intent.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        Robolectric.buildIntentService((Class<IntentService>) MANAGERS[screen], intent).create().handleIntent();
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
    @SuppressWarnings("unchecked")
    public void eachScreenListsItsTracksAndALoadReplacesThem() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = openFromHome((Class<Activity>) SCREENS[s]);
            RecyclerView list = listed(screen);
            assertEquals(3, list.getChildCount());
            assertEquals(TITLES[s][2], text(list.getChildAt(2), R.id.row_title));

            load(s, new Playlist.PlaylistExpander(KEYS[s], null).addTracks(new String[] {"a.ogg", "b.ogg"},
                    new String[] {"Loaded A", "Loaded B"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build());
            list = listed(screen);
            assertEquals(2, list.getChildCount());
            assertEquals("Loaded B", text(list.getChildAt(1), R.id.row_title));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tapPlaysTheControlsAndMenuDriveThePlayerAndAutoPlayStartsATrack() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = openFromHome((Class<Activity>) SCREENS[s]);
            View window = screen.getWindow().getDecorView();
            RecyclerView list = listed(screen);
            list.getChildAt(1).performClick();
            waitUntilPlaying();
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
            click(screen, R.id.prev);
            assertEquals(TITLES[s][1], player.get().getNowPlayingText());

            shadowOf(screen).clickMenuItem(R.id.stop);
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isStopped();
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.no_track), text(window, R.id.track_title));

            Intent intent = new Intent(app, SCREENS[s]).putExtra("AutoPlayTrack", 2);
            Robolectric.buildActivity((Class<Activity>) SCREENS[s], intent).setup();
            waitUntilPlaying();
            assertEquals(TITLES[s][2], player.get().getNowPlayingText());
            player.get().onStartCommand(new Intent(player.get().getStopAction()), 0, 0);
        }
    }

    @Test
    public void shuffleAndRepeatShowTheirToastsAndAreKept() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = open(s);
            listed(screen);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

            Activity next = open(s);
            listed(next);
            Menu menu = shadowOf(next).getOptionsMenu();
            next.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            next.findViewById(R.id.play).performClick();
            waitUntilPlaying();
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
            next.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            player.get().onStartCommand(new Intent(player.get().getStopAction()), 0, 0);
        }
    }

    @Test
    public void trackInfoShowsTagsOfAssetsRemoteFilesAndLiveStreams() throws Exception {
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
            // The host's media framework knows the tags of the asset files and of one remote file.
            DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
                @Override
                public String toString(FileDescriptor fd, long offset) {
                    return "asset";
                }
            });
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime Tag");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            DataSource tagged = DataSource.toDataSource(host + "/tagged.mp3", new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Tag");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
            String separator = System.getProperty("line.separator");

            for (int s = 0; s < SCREENS.length; s++) {
                Activity screen = open(s);
                listed(screen);
                // Audio450607 shows a file's title tag; Audio450612 keeps the track's own title.
                assertArrayEquals(new String[] {s == 0 ? "Chime Tag" : TITLES[s][0], "Mivorio", "", FIRST_DESCRIPTIONS[s]}, trackInfo(screen, 0));

                load(s, new Playlist.PlaylistExpander(KEYS[s], null).addTracks(
                        new String[] {host + "/tagged.mp3", host + "/plain.mp3", host + "/stream"},
                        new String[] {"Remote Song", "Plain Song", "Live Radio"},
                        new String[] {"A tagged file", "A file without tags", "A live stream"},
                        new String[] {"remote", "remote", "stream"}).build());
                assertEquals("Remote Song", text(listed(screen).getChildAt(0), R.id.row_title));

                assertArrayEquals(new String[] {s == 0 ? "Remote Tag" : "Remote Song", "Remote Artist", "", "A tagged file"}, trackInfo(screen, 0));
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
            Activity screen = open(s);
            listed(screen);
            contextItem(screen, 4, 1);
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertEquals("Listening to " + TITLES[s][1], shared.getStringExtra(Intent.EXTRA_TEXT));

            listed(screen).getChildAt(2).performClick();
            waitUntilPlaying();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + TITLES[s][2], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            player.get().onStartCommand(new Intent(player.get().getStopAction()), 0, 0);
        }
    }
}
