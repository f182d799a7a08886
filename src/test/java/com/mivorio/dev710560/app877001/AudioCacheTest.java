/*
 * Robolectric tests of the offline audio cache service against a local HttpServer that serves one
 * fixed 30000-byte track. Robolectric does not run started services by itself, so runUntil steps
 * the main looper and creates, starts and destroys services by hand until a test's condition
 * holds. The receiver collects the cache's local broadcasts, and each test waits on them and then
 * checks cache state, files and the download notification. tearDown stops the server and services,
 * unregisters the receiver and clears the registered cache, so no state carries into the next
 * test.
 */
package com.mivorio.dev710560.app877001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra name used here is this prefix plus its short name.
     */
    private static final String P = "com.mivorio.dev710560.app877001.";
    /**
     * The map file name given to openFile and to registerCache.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Filled from Random(7), so the content is the same on every run and can be compared byte for
     * byte with what lands on disk.
     */
    private final byte[] track = new byte[30000];
    /** A "/slow" track sends its first half, then waits here for the rest. */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Filled by the receiver, which runs when the main looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * One controller per service class, as a device keeps one instance; runUntil adds entries and
     * destroyStopped removes them.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last start id given to each class, so destroyStopped can tell whether stopSelf(id) named
     * the latest start.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        new Random(7).nextBytes(track);
        // Port 0 lets the system pick a free port; url() reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/missing")) {
                    // 404 with length -1 sends no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.endsWith(".mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // The full length is announced, then only the first 15000 bytes are sent and
                    // flushed, so the client is mid-download. A "/slow" path then blocks on the
                    // gate, for at most 10 seconds, before the last 15000 bytes.
                    exchange.sendResponseHeaders(200, track.length);
                    OutputStream body = exchange.getResponseBody();
                    body.write(track, 0, track.length / 2);
                    body.flush();
                    try {
                        if (path.startsWith("/slow")) {
                            gate.await(10, TimeUnit.SECONDS);
                        }
                    } catch (InterruptedException e) {
                        // handle may only throw IOException, so an interrupt is wrapped in one.
                        throw new IOException(e);
                    }
                    body.write(track, track.length / 2, track.length - track.length / 2);
                } else if (path.endsWith(".html")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    // A 200 reply with the 6-byte body "<html>" gives a response that is not
                    // audio, one of the failure cases in failedDownloadsEndInError.
                    exchange.sendResponseHeaders(200, 6);
                    exchange.getResponseBody().write("<html>".getBytes());
                }
                exchange.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.PROGRESS", "AudioCacheSaver.broadcast.SAVED",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED"}) {
            filter.addAction(P + action);
        }
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives a test, so the receivers of this one go. */
    @After
    public void tearDown() {
        // Opens the gate first, so a server thread still waiting on a "/slow" track does not hold
        // the stop for up to 10 seconds.
        gate.countDown();
        server.stop(0);
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Clears the static registration for this file, so the next test starts with no shared
        // map.
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A DOWNLOAD intent as the screens send it, without autoplay. */
    private Intent download(String url) {
        // The explicit component makes the shadow application record the intent as a started
        // service, which runUntil picks up by class name.
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.AUTOPLAY", false);
        return intent;
    }

    /** The broadcasts received with the action, and the url if one is given. */
    private List<Intent> received(String action, String url) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // A null url matches broadcasts for any URL.
            if ((P + action).equals(intent.getAction())
                    && (url == null || url.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                found.add(intent);
            }
        }
        return found;
    }

    private AudioCacheService cache() {
        // The instance runUntil or bind created; tests call it only after the cache service has
        // been started.
        return (AudioCacheService) services.get(AudioCacheService.class).get();
    }

    /**
     * Plays the system until done holds: runs the main looper as time goes by, starts each service
     * that was sent an intent, and destroys each one that stopped itself.
     */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // At most 1000 rounds. Each round advances the main looper by 10 ms and sleeps 10 ms of
        // real time, because the HTTP server and download threads run in real time, so a test
        // gives up after roughly 10 seconds.
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent;
            // Drains every intent queued since the last round, including those that services
            // started on the looper.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (!services.containsKey(type)) {
                    // A service is created only when none of its class is alive; each intent then
                    // goes through onStartCommand with a new, increasing start id.
                    services.put(type, Robolectric.buildService(type).create());
                }
                lastStartIds.put(type, ++startId);
                services.get(type).withIntent(intent).startCommand(0, startId);
                // Checked after each start, so a service that stopped itself is gone before a
                // later intent recreates it.
                destroyStopped();
            }
            destroyStopped();
            Thread.sleep(10);
        }
    }

    /** stopSelf() or stopSelf(its last start id) ends a service, as on a device. */
    private void destroyStopped() {
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            ShadowService service = shadowOf(services.get(type).get());
            // A stop id of 0 is taken to come from stopSelf(); otherwise the service ends only
            // when the id equals its last start id, so a stop for an older start leaves it
            // running.
            if (service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == lastStartIds.get(type))) {
                // The entry is removed before destroy, so cache() and later rounds no longer see
                // that instance.
                services.remove(type).destroy();
            }
        }
    }

    /** Binds a new cache service as a screen's cacheConnection does, and opens the shared file. */
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, controller);
        // Reads the service back from the binder's weak reference; the controller keeps the
        // service alive strongly, so the reference is still set.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        // Opens the shared map file, so this instance saves its map and, when nothing is
        // registered, loads it.
        service.openFile(CACHE_FILE);
        return service;
    }

    @Test
    public void downloadsTrackIntoCacheAndPlays() throws Exception {
        final String url = url("/slow/track.mp3");
        Intent intent = download(url);
        // With autoplay on, the cache must send the PendingIntent's PLAY broadcast after the
        // download, which is checked at the end as the first broadcast sent.
        intent.putExtra(P + "extra.AUTOPLAY", true);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent(P + "audio.action.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(intent);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received("AudioCache.broadcast.DOWNLOADING", url).size() == 1;
            }
        });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification must be shown while the server holds back the second half.
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Releases the rest of the track so the download can finish.
        gate.countDown();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received("AudioCache.broadcast.DOWNLOADED", url).size() == 1;
            }
        });
        File file = new File(cache().getFilePath(url));
        // The cache directory is expected to end with a separator and to hold the file directly.
        assertEquals(cache().getCacheDirectory(), file.getParent() + File.separator);
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(url).state);
        List<Intent> progress = received("FileDownloader.broadcast.PROGRESS", url);
        // The 30000-byte track gives exactly one PROGRESS broadcast, and its byte count is the
        // whole length.
        assertEquals(1, progress.size());
        assertEquals(track.length, progress.get(0).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The notification must be removed once the download is done.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelledDownloadLeavesNothing() throws Exception {
        final String url = url("/slow/track.mp3");
        app.startService(download(url));
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until part of the file is on disk, so the cancel arrives in the middle of
                // the download.
                return received("AudioCache.broadcast.DOWNLOADING", url).size() == 1 && new File(cache().getFilePath(url)).length() > 0;
            }
        });
        final File partial = new File(cache().getFilePath(url));

        // The cancel is only queued: it must reach the downloader (which then stops) while the
        // server still holds back the rest, or the copy can finish first and keep the whole file.
        cache().cancelDownload(url);
        // The downloader must be gone while the gate is still closed, so the cancel cannot lose a
        // race with a finished copy.
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !services.containsKey(FileDownloader.class);
            }
        });
        // Only now does the server send the rest; the partial file must be deleted and no
        // downloader restarted.
        gate.countDown();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !partial.exists() && !services.containsKey(FileDownloader.class);
            }
        });
        assertFalse(cache().isCached(url));
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(url).state);
        // A cancel must send neither DOWNLOADED nor ERROR for any URL.
        assertEquals(0, received("AudioCache.broadcast.DOWNLOADED", null).size() + received("AudioCache.broadcast.ERROR", null).size());
    }

    @Test
    public void deleteRemovesCachedTrack() throws Exception {
        final String url = url("/track.mp3");
        app.startService(download(url));
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received("AudioCache.broadcast.DOWNLOADED", url).size() == 1;
            }
        });
        File file = new File(cache().getFilePath(url));
        assertTrue(file.exists());

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", url);
        // DELETE names the track by the same FROM_URI extra as DOWNLOAD.
        app.startService(delete);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received("AudioCache.broadcast.DELETED", url).size() == 1;
            }
        });
        assertFalse(file.exists());
        assertFalse(cache().isCached(url));
    }

    @Test
    public void cachedTracksSurviveRestart() throws Exception {
        final String first = url("/first.mp3");
        final String second = url("/slow/second.mp3");
        // A bound instance with the file open saves its map, so the first download's save is
        // counted as SAVED number 1.
        bind();
        app.startService(download(first));
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received("AudioCacheSaver.broadcast.SAVED", null).size() == 1;
            }
        });
        app.startService(download(second));
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received("AudioCache.broadcast.DOWNLOADING", second).size() == 1;
            }
        });

        // The service restarts while the second track downloads: the old instance saves its map,
        // and the new one, with no file open, hands the finished download to AudioCacheUpdater.
        services.remove(AudioCacheService.class).destroy();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received("AudioCacheSaver.broadcast.SAVED", null).size() == 2;
            }
        });
        // The replacement is created without bind, so it has no file open while the second
        // download finishes.
        services.put(AudioCacheService.class, Robolectric.buildService(AudioCacheService.class).create());
        gate.countDown();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received("AudioCache.broadcast.DOWNLOADED", second).size() == 1;
            }
        });

        // A new process: nothing registered, so the next instance loads the map from its file.
        services.remove(AudioCacheService.class).destroy();
        // Clearing the registration stands for a new process, so the next bind must load the map
        // from the file and broadcast LOADED.
        AudioCacheService.registerCache(CACHE_FILE, null);
        final AudioCacheService service = bind();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received("AudioCache.broadcast.LOADED", null).size() == 1;
            }
        });
        assertTrue(service.isCached(first));
        assertTrue(service.isCached(second));
        assertArrayEquals(track, Files.readAllBytes(new File(service.getFilePath(second)).toPath()));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // Binding a free local port and closing it leaves a port with no listener, so the third
        // URL fails at connect time.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        // The three URLs fail in three ways: a 404, a reply that is not audio, and a refused
        // connection.
        String[] urls = {url("/missing.mp3"), url("/page.html"), "http://127.0.0.1:" + closed.getLocalPort() + "/track.mp3"};
        for (int i = 0; i < urls.length; i++) {
            app.startService(download(urls[i]));
            // Broadcasts pile up across the loop, so after the i-th URL the test waits for i+1
            // ERROR broadcasts in total.
            final int errors = i + 1;
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return received("AudioCache.broadcast.ERROR", null).size() == errors;
                }
            });
            assertEquals(CacheItem.CacheState.ERROR, cache().getItem(urls[i]).state);
            assertFalse(cache().isCached(urls[i]));
            // A failed download must leave no file behind.
            assertFalse(new File(cache().getFilePath(urls[i])).exists());
        }
    }

    @Test
    public void offlineDownloadLeavesNoNotification() throws Exception {
        // No active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.startService(download(url("/track.mp3")));
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits only until the cache service has started; from then on there must be no
                // download notification and no downloader.
                return services.containsKey(AudioCacheService.class);
            }
        });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertFalse(services.containsKey(FileDownloader.class));
    }
}
