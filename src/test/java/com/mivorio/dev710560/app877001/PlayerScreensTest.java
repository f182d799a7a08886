/*
 * Runs the same user-level checks as AudioPlayerTest over each of the seventeen screens in
 * SCREENS, loading each class by name through reflection. Per-screen resources are found by name,
 * such as name + "_track_titles", so every screen needs a matching set. The load helper saves a
 * playlist file and runs that screen's own playlist manager through its load-intent factory,
 * looked up by reflection. Each test loops over the screens and passes the screen's name into most
 * assertions so a failure names the screen. Where a screen started playback, stopPlayer ends it
 * before the next screen, because the player service is shared.
 */
package com.mivorio.dev710560.app877001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The player screens other than Audio450596, each job driven on every one of them as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest extends PlayerTestBase {
    /**
     * Each name must resolve to a class under the P prefix, to a <name>_PlaylistManager class, and
     * to string and array resources starting with the name.
     */
    static final String[] SCREENS = {"Audio450598", "Audio450600", "Audio450602", "Audio450604", "Audio450605", "Audio450607",
            "Audio450612", "Audio450613", "Audio450614", "Audio450616", "Audio450626", "Audio450627", "Audio450629", "Audio450630",
            "Audio450632", "Audio450633", "Audio450634"};
    /** These screens show a file's artist tag but keep the track's own title rather than its title tag. */
    static final List<String> OWN_TITLE = Arrays.asList("Audio450598", "Audio450600", "Audio450602", "Audio450604", "Audio450605",
            "Audio450612", "Audio450630", "Audio450632", "Audio450633", "Audio450634");
    /** These screens' managers name their LOAD intent's factory loadIntent; the others' is createLoadIntent. */
    static final List<String> LOAD_INTENT = Arrays.asList("Audio450612");

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(String name) throws Exception {
        return (Class<? extends Activity>) Class.forName(P + name);
    }

    private Activity start(String name) throws Exception {
        // setup runs the whole Robolectric lifecycle up to a visible, resumed screen, without
        // going through the home tile.
        return Robolectric.buildActivity(screenClass(name)).setup().get();
    }

    private String[] array(String name) {
        // getIdentifier returns 0 for a missing array, and getStringArray then throws, so a screen
        // without the resource fails here.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }

    private void stopPlayer() {
        // Sends the stop action straight to the service's onStartCommand, so no screen needs to be
        // open.
        player.get().onStartCommand(new Intent(player.get().getStopAction(), null, app, AudioService.class), 0, 0);
    }

    /** Saves the tracks as the screen's playlist file and has the screen's playlist manager LOAD it, with the manager's own intent. */
    @SuppressWarnings("unchecked")
    private void load(String name, String[] files, String[] titles, String[] descriptions, String[] types) throws Exception {
        // The same file name is used for saving and for the load intent, and the playlist key is
        // name + "/playlist".
        String file = name + "_playlist.json";
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(name + "/playlist", null).addTracks(files, titles, descriptions, types).build())
                .save(app, file);
        Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(P + name + "_PlaylistManager");
        // The factory is static, since it is invoked with a null target, and takes (Context,
        // String); setAccessible lets a non-public factory be called.
        Method factory = manager.getDeclaredMethod(LOAD_INTENT.contains(name) ? "loadIntent" : "createLoadIntent", Context.class, String.class);
        factory.setAccessible(true);
        // handleIntent runs the load synchronously, and the idle that follows posts the new list
        // to the screen.
        Robolectric.buildIntentService(manager, (Intent) factory.invoke(null, app, file)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachScreenListsItsTracksFromItsTileAndALoadReplacesThem() throws Exception {
        for (String name : SCREENS) {
            Activity screen = openFromHome(screenClass(name));
            assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName())),
                    ((MivorioActivity) screen).getSupportActionBar().getTitle().toString());
            RecyclerView list = listed(screen);
            assertEquals(name, 3, list.getChildCount());
            for (int row = 0; row < 3; row++) {
                assertEquals(array(name + "_track_titles")[row], text(list.getChildAt(row), R.id.row_title));
                assertEquals(array(name + "_track_descriptions")[row], text(list.getChildAt(row), R.id.row_description));
            }

            // The files are given b then a, and row 1 must show Loaded A, so the list keeps
            // playlist order rather than sorting.
            load(name, new String[] {"b.ogg", "a.ogg"}, new String[] {"Loaded B", "Loaded A"}, new String[] {"First", "Second"},
                    new String[] {"asset", "asset"});
            list = listed(screen);
            assertEquals(name, 2, list.getChildCount());
            assertEquals("Loaded A", text(list.getChildAt(1), R.id.row_title));
            assertEquals("Second", text(list.getChildAt(1), R.id.row_description));
            // "Go to current track" is fixed off in these screens.
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void eachScreenPlaysPausesSkipsSeeksStopsAndAutoPlays() throws Exception {
        for (String name : SCREENS) {
            String[] titles = array(name + "_track_titles");
            Activity screen = openFromHome(screenClass(name));
            View window = screen.getWindow().getDecorView();
            RecyclerView list = listed(screen);
            playRow(screen, 1);
            assertEquals(titles[1], text(window, R.id.track_title));
            assertEquals("1:00", text(window, R.id.time_total));
            assertTrue(name, list.getChildAt(1).isActivated());
            assertEquals(name, View.GONE, window.findViewById(R.id.play).getVisibility());

            SeekBar seekBar = (SeekBar) window.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
            assertEquals("0:30", text(window, R.id.time_current));
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().getPosition() >= 30000;
                }
            });
            click(screen, R.id.pause);
            assertEquals(name, AudioService.PlaybackState.Paused, player.get().getState());
            assertEquals(name, View.VISIBLE, window.findViewById(R.id.play).getVisibility());
            click(screen, R.id.play);
            assertTrue(name, player.get().isPlaying());
            assertTrue(name, player.get().getPosition() >= 30000);
            assertEquals(name, View.VISIBLE, window.findViewById(R.id.pause).getVisibility());

            // From row 1, Next goes to row 2, then wraps to row 0; Prev wraps back to row 2.
            click(screen, R.id.next);
            assertEquals(titles[2], text(window, R.id.track_title));
            click(screen, R.id.next);
            assertEquals(titles[0], player.get().getNowPlayingText());
            click(screen, R.id.prev);
            assertEquals(titles[2], player.get().getNowPlayingText());
            assertTrue(name, list.getChildAt(2).isActivated());

            shadowOf(screen).clickMenuItem(R.id.stop);
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return player.get().isStopped();
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, app.getString(R.string.no_track), text(window, R.id.track_title));

            Robolectric.buildActivity(screenClass(name), new Intent(app, screenClass(name)).putExtra("AutoPlayTrack", 2)).setup();
            waitUntilPlaying();
            assertEquals(titles[2], player.get().getNowPlayingText());
            // Autoplay left the track running; stopping here lets the next screen start from a
            // stopped player.
            stopPlayer();
        }
    }

    @Test
    public void eachScreenSwitchesShuffleAndRepeatAndKeepsThem() throws Exception {
        int[] shuffleToasts = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off};
        int[] repeatToasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (String name : SCREENS) {
            // The screens keep their modes in one preferences file; each starts here from the defaults.
            app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
            Activity screen = start(name);
            listed(screen);
            for (int toast : shuffleToasts) {
                screen.findViewById(R.id.indicator_shuffle).performClick();
                assertEquals(name, app.getString(toast), ShadowToast.getTextOfLatestToast());
            }
            for (int toast : repeatToasts) {
                screen.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(name, app.getString(toast), ShadowToast.getTextOfLatestToast());
            }
            // The menu sets the modes without a toast.
            int toasts = ShadowToast.shownToastCount();
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(name, toasts, ShadowToast.shownToastCount());

            // A second instance of the same screen must read back the modes chosen from the first
            // one's menu.
            Activity next = start(name);
            listed(next);
            Menu menu = shadowOf(next).getOptionsMenu();
            next.onPrepareOptionsMenu(menu);
            assertTrue(name, menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(name, menu.findItem(R.id.repeat_mode_all).isChecked());
            next.findViewById(R.id.play).performClick();
            waitUntilPlaying();
            assertEquals(name, Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());

            // While a track plays, the menu changes the player's modes at once.
            shadowOf(next).clickMenuItem(R.id.shuffle_mode_off);
            shadowOf(next).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(name, Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
            assertEquals(name, Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
            next.onPrepareOptionsMenu(menu);
            assertTrue(name, menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(name, menu.findItem(R.id.repeat_mode_single).isChecked());
            stopPlayer();
        }
    }

    @Test
    public void eachScreenShowsTrackInfoOfAssetsRemoteFilesAndLiveStreams() throws Exception {
        HttpServer server = startStreamHost();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            String separator = System.getProperty("line.separator");

            for (String name : SCREENS) {
                // Screens in OWN_TITLE show the playlist title where the others show the file's
                // title tag; the artist tag appears in both.
                boolean titleTag = !OWN_TITLE.contains(name);
                Activity screen = start(name);
                listed(screen);
                assertArrayEquals(name, new String[] {titleTag ? "Asset Tag" : array(name + "_track_titles")[0], "Mivorio", "",
                        array(name + "_track_descriptions")[0]}, trackInfo(screen, 0));

                load(name, new String[] {host + "/tagged.mp3", host + "/plain.mp3", host + "/stream"},
                        new String[] {"Remote Song", "Plain Song", "Live Radio"},
                        new String[] {"A tagged file", "A file without tags", "A live stream"},
                        new String[] {"remote", "remote", "stream"});
                assertEquals("Remote Song", text(listed(screen).getChildAt(0), R.id.row_title));
                // A tagged remote file's artist tag, Remote Artist, shows on every screen, while
                // the title follows titleTag.
                assertArrayEquals(name, new String[] {titleTag ? "Remote Tag" : "Remote Song", "Remote Artist", "", "A tagged file"},
                        trackInfo(screen, 0));
                assertArrayEquals(name, new String[] {"Plain Song", "", "", "A file without tags"}, trackInfo(screen, 1));
                String[] live = trackInfo(screen, 2);
                assertEquals(name, "Live Radio" + separator + separator + "Now Live", live[0]);
                assertTrue(name + ": " + live[2], live[2].startsWith("Online") && live[2].contains("Listeners: 3 (2 unique)")
                        && live[2].endsWith("Bitrate: 128 kbps"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eachScreenSharesATrackAndWhatIsPlaying() throws Exception {
        for (String name : SCREENS) {
            String[] titles = array(name + "_track_titles");
            Activity screen = start(name);
            listed(screen);
            contextItem(screen, 4, 1);
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_SEND, shared.getAction());
            assertEquals("Listening to " + titles[1], shared.getStringExtra(Intent.EXTRA_TEXT));

            listed(screen).getChildAt(2).performClick();
            waitUntilPlaying();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + titles[2], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            // The playing track is stopped so the next screen starts with the shared player
            // stopped.
            stopPlayer();
        }
    }
}
