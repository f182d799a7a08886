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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** The player screens Audio450616 and Audio450626, each driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio450616ScreensTest extends PlayerTestBase {
    static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(Audio450616.class, Audio450626.class);
    static final List<Class<? extends IntentService>> MANAGERS = Arrays.<Class<? extends IntentService>>asList(Audio450616_PlaylistManager.class, Audio450626_PlaylistManager.class);
    /** Each screen's tracks, from its arrays. */
    static final String[][] TITLES = {{"Soft Chime", "Low Hum", "High Whistle"}, {"Owl Call", "Crickets", "Night Wind"}};

    /** Saves the playlist as the screen's playlist file and has the screen's manager LOAD it. */
    void load(int screen, Playlist playlist) throws Exception {
        String name = SCREENS.get(screen).getSimpleName();
        new Playlist.PlaylistLoader(playlist).save(app, name + "_playlist.json");
        Intent load = new Intent(P + name + ".PlaylistManager.action.LOAD", null, app, MANAGERS.get(screen))
                .putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
        Robolectric.buildIntentService(MANAGERS.get(screen), load).create().handleIntent();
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
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity screen = openFromHome(SCREENS.get(i));
            RecyclerView list = listed(screen);
            assertEquals(3, list.getChildCount());
            for (int row = 0; row < 3; row++) {
                assertEquals(TITLES[i][row], text(list.getChildAt(row), R.id.row_title));
            }

            String key = SCREENS.get(i).getSimpleName() + "/playlist";
            load(i, new Playlist.PlaylistExpander(key, null).addTracks(new String[] {"a.ogg", "b.ogg"},
                    new String[] {"Loaded A", "Loaded B"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build());
            list = listed(screen);
            assertEquals(2, list.getChildCount());
            assertEquals("Loaded B", text(list.getChildAt(1), R.id.row_title));
        }
    }

    @Test
    public void tapsAndControlsPlayPauseSkipSeekAndStop() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity screen = openFromHome(SCREENS.get(i));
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

            Robolectric.buildActivity(SCREENS.get(i), new Intent(app, SCREENS.get(i)).putExtra("AutoPlayTrack", 2)).setup();
            waitUntilPlaying();
            assertEquals(TITLES[i][2], player.get().getNowPlayingText());
        }
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = Robolectric.buildActivity(screenClass).setup().get();
            listed(screen);
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

            Activity next = Robolectric.buildActivity(screenClass).setup().get();
            listed(next);
            Menu menu = shadowOf(next).getOptionsMenu();
            next.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            next.findViewById(R.id.play).performClick();
            waitUntilPlaying();
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());

            // The menu sets the modes without a toast.
            int toasts = ShadowToast.shownToastCount();
            shadowOf(next).clickMenuItem(R.id.shuffle_mode_off);
            shadowOf(next).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
            next.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            shadowOf(next).clickMenuItem(R.id.repeat_mode_off);
            shadowOf(next).clickMenuItem(R.id.stop);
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
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Tag");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            DataSource tagged = DataSource.toDataSource(host + "/tagged.mp3", new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Tag");

            for (int i = 0; i < SCREENS.size(); i++) {
                Activity screen = Robolectric.buildActivity(SCREENS.get(i)).setup().get();
                listed(screen);
                assertArrayEquals(new String[] {"Tone Tag", "Mivorio", "", app.getResources().getStringArray(
                        i == 0 ? R.array.Audio450616_track_descriptions : R.array.Audio450626_track_descriptions)[0]}, trackInfo(screen, 0));

                load(i, new Playlist.PlaylistExpander(SCREENS.get(i).getSimpleName() + "/remote", null).addTracks(
                        new String[] {host + "/tagged.mp3", host + "/plain.mp3", host + "/stream"},
                        new String[] {"Remote Song", "Plain Song", "Live Radio"},
                        new String[] {"A tagged file", "A file without tags", "A live stream"},
                        new String[] {"remote", "remote", "stream"}).build());
                assertEquals("Remote Song", text(listed(screen).getChildAt(0), R.id.row_title));

                assertEquals("Remote Tag", trackInfo(screen, 0)[0]);
                assertArrayEquals(new String[] {"Plain Song", "", "", "A file without tags"}, trackInfo(screen, 1));
                String[] live = trackInfo(screen, 2);
                String separator = System.getProperty("line.separator");
                assertEquals("Live Radio" + separator + separator + "Now Live", live[0]);
                assertTrue(live[2], live[2].startsWith("Online") && live[2].contains("Listeners: 3 (2 unique)") && live[2].endsWith("Bitrate: 128 kbps"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sharingSendsTheTrackOrWhatIsPlaying() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity screen = Robolectric.buildActivity(SCREENS.get(i)).setup().get();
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
