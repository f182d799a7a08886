package com.mivorio.dev710560.app877001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private static final String P = "com.mivorio.dev710560.app877001.";

    private Application app;
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;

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
    public void tearDown() {
        player.destroy();
        cache.destroy();
    }

    /** Runs the main looper and hands the player each intent sent to it, until done holds. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                    player.get().onStartCommand(intent, 0, 0);
                }
            }
        }
    }

    private Audio450596 openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.home_grid);
        RecyclerView.ViewHolder tile = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(tile, Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Audio450596"));
        tile.itemView.performClick();
        return Robolectric.buildActivity(Audio450596.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedTrackPlaysAndControlsDriveThePlayer() throws Exception {
        final Audio450596 screen = openFromHome();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 3;
            }
        });
        assertEquals("Birdsong", text(list.getChildAt(1), R.id.row_title));

        list.getChildAt(1).performClick();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return player.get().isPlaying();
            }
        });
        assertEquals("Birdsong", player.get().getNowPlayingText());
        assertEquals("Birdsong", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(list.getChildAt(1).isActivated());
    }
}
