/*
 * Runs each screen's playlist manager with the intents that screen sends and turns the local
 * broadcasts it sends back into short strings such as "[PLAYLIST_NOT_LOADED:NOT_FOUND]". The
 * listen step registers one receiver for every screen's broadcast actions, which fills the shared
 * received list. The intent, load and expand helpers build the requests, and start runs each one
 * in a fresh service instance, then reads the list through broadcasts. Remote playlists come from
 * a local HttpServer, which works with the two latches. The cancel tests call onHandleIntent
 * themselves so they can deliver CANCEL through onStartCommand while the work is still running.
 */
package com.mivorio.dev710560.app877001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the playlist managers by the intents their screens send, and reads their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServiceTest {
    /**
     * Prefix of every extra key, such as FILENAME, STATUS and PLAYLIST_ID. Unlike the action
     * names, it carries no screen name, so all managers share it.
     */
    private static final String EXTRA = "com.mivorio.dev710560.app877001.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they were delivered; start and several tests clear it first so a
     * result lists only one run's broadcasts.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Counted down by the test server on any request; the expansion-cancel test waits on it to
     * know the worker has reached its network fetch.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the server's answer to /slow.m3u until stop counts it down, or for at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Set only by startServer, so it stays null in tests that need no server.
     */
    private HttpServer server;
    /**
     * Delivery happens on the main looper, which is why broadcasts idles that looper before
     * reading the list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            received.add(broadcast);
        }
    };

    /** Audio450591's manager, whose track files and types are remote playlists on the test's server. */
    public static class RemoteTracks extends Audio450591_PlaylistManager {
        /**
         * Static so a test can set them before buildIntentService creates the instance; each test
         * that uses RemoteTracks assigns them first.
         */
        static String[] files;
        static String[] types;

        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            // A new Resources over the same assets, metrics and configuration, differing only in
            // getStringArray, so the ids passed in the EXPAND intent resolve to the static arrays.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if (id == R.array.Audio450633_track_files) {
                        return files;
                    }
                    // Any other id, titles and descriptions included, is read from the real
                    // resources.
                    return (id == R.array.Audio450633_track_types) ? types : super.getStringArray(id);
                }
            };
        }
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Five names times five screens gives 25 actions of the form
        // "<package>.<screen>.PlaylistManager.broadcast.<name>"; broadcasts from any other screen
        // are not recorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            for (String screen : new String[] {"Audio450591", "Audio450607", "Audio450624", "Audio450632", "Audio450633"}) {
                filter.addAction("com.mivorio.dev710560.app877001." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // IntentFilter matching needs every category of a broadcast to be in the filter, so
        // broadcasts that carry DEFAULT match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releases a handler still blocked on /slow.m3u so it answers, and stopping the server
        // does not leave it hanging.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void everyPlaylistManagerIsDeclared() throws Exception {
        // 28 manager ids. getServiceInfo throws NameNotFoundException when the manifest lacks one,
        // which fails the test.
        for (String id : ("450591 450596 450598 450600 450602 450604 450605 450607 450609 450612 450613 450614 450615 "
                + "450616 450617 450618 450619 450621 450622 450624 450626 450627 450629 450630 450631 450632 450633 450634").split(" ")) {
            String name = "com.mivorio.dev710560.app877001.Audio" + id + "_PlaylistManager";
            assertNotNull(app.getPackageManager().getServiceInfo(new ComponentName(app, name), 0));
        }
    }

    @Test
    public void newUserGetsThePlaylistExpandedSavedAndLoadedBack() throws Exception {
        // The seed gives the key and the AUTOMATIC/SHUFFLE/ONE_TRACK modes that newUser expects to
        // survive the save and load.
        Audio450633_PlaylistManager.setCurrentPlaylist(seed("Audio450633/playlist_29"));
        Playlist loaded = newUser("Audio450633", Audio450633_PlaylistManager.class, R.array.Audio450633_track_files,
                R.array.Audio450633_track_titles, R.array.Audio450633_track_descriptions, R.array.Audio450633_track_types);
        // The playlist the player received is the very object the manager holds as current.
        assertSame(loaded, Audio450633_PlaylistManager.getCurrentPlaylist());

        Audio450632_PlaylistManager.setCurrentPlaylist(seed("Audio450632/playlist_28"));
        loaded = newUser("Audio450632", Audio450632_PlaylistManager.class, R.array.Audio450632_track_files,
                R.array.Audio450632_track_titles, R.array.Audio450632_track_descriptions, R.array.Audio450632_track_types);
        assertSame(loaded, Audio450632_PlaylistManager.getCurrentPlaylist());
        assertEquals("Audio450632/playlist_28", loaded.key);
        assertEquals("Track 3", loaded.items.get(2).title);
        // The third entry of Audio450632's arrays keeps its title and asset type through the round
        // trip.
        assertEquals(AudioItem.TrackType.ASSET, loaded.items.get(2).type);
    }

    @Test
    public void savedPlaylistIsFreshWithinItsMaxAge() throws Exception {
        // Two asset tracks. The SAVE broadcast echoes the filename it wrote, which the next
        // assertion checks.
        Audio450607_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("p7", "Seven")
                .addTracks(new String[] {"a.ogg", "b.ogg"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build());
        assertEquals("[PLAYLIST_SAVED]", start(intent("Audio450607", "SAVE", Audio450607_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "p7.json")));
        assertEquals("p7.json", received.get(0).getStringExtra(EXTRA + "FILENAME"));
        // Cleared so the following LOAD has to read the file to produce the playlist.
        Audio450607_PlaylistManager.setLoadedPlaylist(null);

        // The screens' load intent for the player takes a file of any age.
        Intent anyAge = Audio450607_PlaylistManager.createLoadIntent(app, "p7.json");
        // Ensures at least 20 ms have passed since the save, so the 10 ms max age used three lines
        // below finds the file stale.
        Thread.sleep(20);
        assertEquals("[PLAYLIST_LOADED]", start(anyAge));
        assertEquals("p7", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("b.ogg", Audio450607_PlaylistManager.getLoadedPlaylist().items.get(1).uri);
        // The file is 20 ms or more old against a 10 ms limit, so it is reported as STALE rather
        // than loaded.
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", start(load("Audio450607", Audio450607_PlaylistManager.class, "p7.json", 10)));

        // A saved time later than now is stale too, and a file that is no playlist cannot be read.
        write("p7.json", "{\"saved\": " + (System.currentTimeMillis() + 3600000) + ", \"tracks\": []}");
        // The saved time lies one hour ahead, and even a one-day limit (86400000 ms) rejects it.
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", start(load("Audio450607", Audio450607_PlaylistManager.class, "p7.json", 86400000)));
        // A JSON array instead of an object with saved and tracks gives ERROR_LOADING, even with
        // no age limit.
        write("p7.json", "[]");
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", start(anyAge));
    }

    @Test
    public void errorsAreBroadcastWithTheirStatus() throws Exception {
        // An empty filename is reported through an ERROR broadcast, not through
        // PLAYLIST_NOT_LOADED.
        assertEquals("[ERROR:ERROR_LOADING]", start(load("Audio450591", Audio450591_PlaylistManager.class, "", 0)));
        Audio450624_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[ERROR:ERROR_SAVING]", start(intent("Audio450624", "SAVE", Audio450624_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "p.json")));
        // The status is still readable after the service instance is destroyed, because readStatus
        // takes only the context.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio450624_PlaylistManager.readStatus(app));
    }

    @Test
    public void remotePlaylistsAreFetchedAndExpandedIntoTheirEntries() throws Exception {
        String base = startServer();
        RemoteTracks.files = new String[] {base + "/radio.m3u", base + "/radio.pls"};
        RemoteTracks.types = new String[] {"m3u", "pls"};
        Audio450591_PlaylistManager.setCurrentPlaylist(seed("Audio450591/playlist_1"));
        assertEquals("[PLAYLIST_EXPANDED]", start(expand("Audio450591", RemoteTracks.class, R.array.Audio450633_track_files,
                R.array.Audio450633_track_titles, R.array.Audio450633_track_descriptions, R.array.Audio450633_track_types)));
        Playlist expanded = Audio450591_PlaylistManager.getCurrentPlaylist();
        // The m3u yields /a and /b (its #EXTINF line and blank line produce no entries), and the
        // pls yields /c. The two remote entries become three, in file order.
        assertEquals("[" + base + "/a, " + base + "/b, " + base + "/c]", uris(expanded));
        // /b has no #EXTINF title of its own and carries "Track 1".
        assertEquals("Track 1", expanded.items.get(1).title);
        assertEquals("Station C", expanded.items.get(2).title);
        // The .pls entry takes its Title1 and becomes a STREAM.
        assertEquals(AudioItem.TrackType.STREAM, expanded.items.get(2).type);

        // A remote playlist that cannot be had fails the expansion.
        RemoteTracks.files = new String[] {base + "/gone.pls"};
        // /gone.pls gets a 404 from the test server, which turns the whole expansion into
        // ERROR_EXPANDING.
        assertEquals("[ERROR:ERROR_EXPANDING]", start(expand("Audio450591", RemoteTracks.class, R.array.Audio450633_track_files,
                R.array.Audio450633_track_titles, R.array.Audio450633_track_descriptions, R.array.Audio450633_track_types)));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        Playlist before = seed("p");
        Audio450607_PlaylistManager.setLoadedPlaylist(before);
        // Writes p.json so the later LOAD (max age 0) has a file to read.
        start(intent("Audio450607", "SAVE", Audio450607_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "p.json"));
        final Intent load = load("Audio450607", Audio450607_PlaylistManager.class, "p.json", 0);
        // Only create is called, so the test can run onHandleIntent itself and step in during the
        // run.
        final Audio450607_PlaylistManager manager = Robolectric.buildIntentService(Audio450607_PlaylistManager.class, load).create().get();
        // The screen's CANCEL arrives once the load has begun.
        SharedPreferences.OnSharedPreferenceChangeListener cancelOnLoading = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if ("LOADING".equals(preferences.getString(key, null))) {
                    manager.onStartCommand(intent("Audio450607", "CANCEL", Audio450607_PlaylistManager.class), 0, 2);
                }
            }
        };
        // The preferences file the manager keeps its status in, as readStatus and the LOADING
        // write show.
        app.getSharedPreferences("com.mivorio.dev710560.app877001.Audio450607.PlaylistManager", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(cancelOnLoading);
        // Drops the SAVE broadcast so only the cancelled load is counted.
        received.clear();
        manager.onHandleIntent(load);
        assertEquals("[ERROR:CANCELLED_LOADING]", broadcasts());
        // The cancelled load leaves the earlier playlist object in place.
        assertSame(before, Audio450607_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void cancelStopsARunningExpansionAndTheStatusTellsIt() throws Exception {
        String base = startServer();
        RemoteTracks.files = new String[] {base + "/slow.m3u"};
        RemoteTracks.types = new String[] {"m3u"};
        Audio450591_PlaylistManager.setCurrentPlaylist(seed("Audio450591/playlist_1"));
        final Intent expand = expand("Audio450591", RemoteTracks.class, R.array.Audio450633_track_files,
                R.array.Audio450633_track_titles, R.array.Audio450633_track_descriptions, R.array.Audio450633_track_types);
        // The run goes on a worker thread because the fetch of /slow.m3u blocks in the server
        // until release is counted down.
        final RemoteTracks manager = Robolectric.buildIntentService(RemoteTracks.class, expand).create().get();
        received.clear();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.onHandleIntent(expand);
            }
        });
        worker.start();
        // Once the server has the request, the status must already show expanding, and the
        // combined checks must include it.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(Audio450591_PlaylistManager.isExpanding(app));
        assertTrue(Audio450591_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio450591_PlaylistManager.isSavingOrExpanding(app));

        // release is still held, so the worker can finish within the join only if CANCEL breaks
        // off the blocked fetch.
        manager.onStartCommand(intent("Audio450591", "CANCEL", RemoteTracks.class), 0, 2);
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertEquals("[ERROR:CANCELLED_EXPANDING]", broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio450591_PlaylistManager.readStatus(app));
        // A cancelled expansion no longer counts as loading or expanding.
        assertFalse(Audio450591_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void aCancelBeforeAnExpansionIsReportedOnce() throws Exception {
        Audio450633_PlaylistManager.setCurrentPlaylist(seed("Audio450633/playlist_29"));
        Intent expand = expand("Audio450633", Audio450633_PlaylistManager.class, R.array.Audio450633_track_files,
                R.array.Audio450633_track_titles, R.array.Audio450633_track_descriptions, R.array.Audio450633_track_types);
        Audio450633_PlaylistManager manager = Robolectric.buildIntentService(Audio450633_PlaylistManager.class, expand).create().get();
        // CANCEL arrives before any work. Clearing afterwards counts only what the expansion
        // itself reports: exactly one ERROR broadcast.
        manager.onStartCommand(intent("Audio450633", "CANCEL", Audio450633_PlaylistManager.class), 0, 1);
        received.clear();
        manager.onHandleIntent(expand);
        assertEquals("[ERROR:CANCELLED_EXPANDING]", broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio450633_PlaylistManager.readStatus(app));
    }

    /** As a screen does on its first start: LOAD finds no file, so it sends EXPAND, and later LOAD again. */
    private Playlist newUser(String screen, Class<? extends IntentService> manager, int files, int titles, int descriptions, int types) throws Exception {
        // A one-day limit on a per-screen file such as "Audio450633_playlist.json", which does not
        // exist yet for a new user.
        Intent load = load(screen, manager, screen + "_playlist.json", 86400000);
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", start(load));
        // SAVE_AFTER_EXPANDING makes EXPAND also write FILENAME, so two broadcasts come in this
        // order.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", start(expand(screen, manager, files, titles, descriptions, types)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        // The player's static slot is cleared, so a non-null value afterwards can only come from
        // this LOAD.
        AudioService.loadedPlaylist = null;
        assertEquals("[PLAYLIST_LOADED]", start(load));
        Playlist loaded = AudioService.loadedPlaylist;
        assertEquals("[track1.ogg, track2.ogg, track3.ogg]", uris(loaded));
        assertEquals(Playlist.LoadMode.AUTOMATIC, loaded.loadMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        return loaded;
    }

    /** The playlist a screen hands its manager before EXPAND. */
    private static Playlist seed(String key) {
        // The id is the text after the first '/', so "Audio450633/playlist_29" gives
        // "playlist_29". A key without '/' gives indexOf -1, so "p" stays "p".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(key.substring(key.indexOf('/') + 1), "Playlist");
        expander.key = key;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        return expander.build();
    }

    private Intent intent(String screen, String action, Class<? extends IntentService> manager) {
        // An explicit component, so the intent goes to the given class even if another manager
        // would match the action.
        return new Intent("com.mivorio.dev710560.app877001." + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    private Intent load(String screen, Class<? extends IntentService> manager, String filename, long maxAgeMillis) {
        // The max age goes in as a long extra; 0 is used where the age does not matter.
        return intent(screen, "LOAD", manager).putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private Intent expand(String screen, Class<? extends IntentService> manager, int files, int titles, int descriptions, int types) {
        return intent(screen, "EXPAND", manager).putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
    }

    /** Runs the intent in a new instance of its manager, as the system does after the last one stopped. */
    private String start(Intent intent) throws Exception {
        // The class comes from the intent's component, so RemoteTracks intents run in a
        // RemoteTracks instance and get its resources.
        Class<? extends IntentService> manager = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        received.clear();
        // create, handleIntent and destroy all run on the calling thread; handleIntent ends only
        // when the work is done.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        return broadcasts();
    }

    /** What the screens have received: each broadcast by its last name, with the status it carries. */
    private String broadcasts() {
        // Runs pending LocalBroadcastManager deliveries so received is complete before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent broadcast : received) {
            String action = broadcast.getAction();
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // For example, an action ending ".broadcast.PLAYLIST_NOT_LOADED" with STATUS
            // "NOT_FOUND" becomes "PLAYLIST_NOT_LOADED:NOT_FOUND". List.toString adds the brackets
            // and the ", " separators.
            names.add(action.substring(action.lastIndexOf('.') + 1) + ((status != null) ? ":" + status : ""));
        }
        return names.toString();
    }

    private static String uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (AudioItem item : playlist.items) {
            uris.add(item.uri);
        }
        return uris.toString();
    }

    private void write(String filename, String text) throws IOException {
        // MODE_PRIVATE replaces any existing file, so the new text fully overwrites what SAVE
        // wrote.
        FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Serves a .m3u and a .pls with three entries in all, and a .m3u that answers only once the test
     * ends.
     */
    private String startServer() throws IOException {
        final String base = "http://127.0.0.1:";
        // Port 0 binds any free port at create, so the address can be read before start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String address = base + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Counts down on every path; only the first request matters.
                requested.countDown();
                if ("/slow.m3u".equals(path)) {
                    try {
                        // The wait is capped at 10 seconds. /slow.m3u has no body, so after the
                        // wait it falls through to a 404.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that was cleared when InterruptedException
                        // was thrown.
                        Thread.currentThread().interrupt();
                    }
                }
                String body = null;
                if ("/radio.m3u".equals(path)) {
                    // Two entries, /a with a title line and /b without one, separated by a blank
                    // line.
                    body = "#EXTM3U\n#EXTINF:-1,Station A\n" + address + "/a\n\n" + address + "/b\n";
                } else if ("/radio.pls".equals(path)) {
                    body = "[playlist]\nFile1=" + address + "/c\nTitle1=Station C\nNumberOfEntries=1\nVersion=2\n";
                }
                if (body == null) {
                    // A length of -1 sends no body; every path other than the two playlists,
                    // /gone.pls included, ends here.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] bytes = body.getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                exchange.close();
            }
        });
        server.start();
        return address;
    }
}
