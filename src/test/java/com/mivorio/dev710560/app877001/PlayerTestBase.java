package com.mivorio.dev710560.app877001;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** What the player screens' tests share: the player and cache services as the host binds them, and a user's steps. */
public abstract class PlayerTestBase {
    static final String P = "com.mivorio.dev710560.app877001.";

    Application app;
    ServiceController<AudioService> player;
    ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's media framework: every track lasts a minute and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The screen binds the player with its START intent and the cache with a plain one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        player.destroy();
        cache.destroy();
        // Screens left open keep their receivers in the support library's LocalBroadcastManager,
        // which outlives the test; the next test gets a manager of its own.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Hands the player each intent sent to it and runs the main looper, until done holds. */
    void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; ; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                    player.get().onStartCommand(intent, 0, 0);
                }
            }
            if (done.call()) {
                return;
            }
            assertTrue("timed out", i < 1000);
            // Background tasks and the test's server run in real time.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    void waitUntilPlaying() throws Exception {
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return player.get().isPlaying();
            }
        });
    }

    /** Taps the screen's tile on the home screen and opens what the tap starts. */
    <T extends Activity> T openFromHome(Class<T> screenClass) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.home_grid);
        RecyclerView.ViewHolder tile = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(tile, Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screenClass.getSimpleName()));
        tile.itemView.performClick();
        return Robolectric.buildActivity(screenClass, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return player.get().getState() != AudioService.PlaybackState.Preparing;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    RecyclerView listed(Activity screen) throws Exception {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == list.getAdapter().getItemCount() && list.getChildCount() > 0;
            }
        });
        return list;
    }

    /** Chooses a row's context-menu entry, as the screen's menu hands it: action as group, row as id. */
    static void contextItem(Activity screen, int action, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
    }

    /** The track-info dialog's title, artist and stream text, once it shows. */
    @SuppressWarnings("deprecation")
    String[] trackInfo(Activity screen, int position) throws Exception {
        contextItem(screen, 6, position);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] shown = {text(dialog.getWindow().getDecorView(), R.id.title_text), text(dialog.getWindow().getDecorView(), R.id.artist_text),
                text(dialog.getWindow().getDecorView(), R.id.shoutcast_text), text(dialog.getWindow().getDecorView(), R.id.description_text)};
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it, so the next one is made anew.
        screen.removeDialog(2);
        ShadowDialog.reset();
        return shown;
    }

    /** Taps a row and waits until its track plays. */
    void playRow(Activity screen, int row) throws Exception {
        listed(screen).getChildAt(row).performClick();
        waitUntilPlaying();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the test's stream host on 127.0.0.1, whose status page (/7.html) tells a live
     * stream's state, and has the media framework know the tags of the asset files and of the
     * host's tagged.mp3.
     */
    HttpServer startStreamHost() throws IOException {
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
        // The host's media framework knows the tags of the asset files and of one remote file.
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
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        return server;
    }
}
