/*
 * Robolectric tests for app-wide behaviour: the application's start/stop report, the analytics
 * switch and the settings screen that flips it, what the manifest registers, and the home grid's
 * adapter and column count. Some tests set or read static state (the application's state listener
 * and the analytics instance), and the test that installs a listener sets it back to null at the
 * end. Activities are built through Robolectric controllers, and their lifecycle is driven by hand
 * so each step can be checked.
 */
package com.mivorio.dev710560.app877001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationReportsFirstStartAndLastStop() {
        // The runner has to build the app's own Application subclass, because the static listener
        // below only reports through it.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        final List<Boolean> states = new ArrayList<>();
        MivorioApplication.stateListener = new MivorioApplication.StateListener() {
            @Override
            public void onStateChanged(boolean z) {
                states.add(z);
            }
        };
        // Both activities are set up before either stops. Starting them adds a single true, so
        // after the first stops the list still holds one entry.
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<SettingsActivity> second = Robolectric.buildActivity(SettingsActivity.class).setup();
        first.pause().stop();
        assertEquals(1, states.size());
        // Only stopping the last started activity adds the false, which gives a list of exactly
        // true then false.
        second.pause().stop();
        assertEquals(2, states.size());
        assertTrue(states.get(0));
        assertFalse(states.get(1));
        // The listener is static, so it is cleared here so that later tests do not feed this list.
        MivorioApplication.stateListener = null;
    }

    @Test
    public void analyticsSwitchesOffAndOn() {
        // The getBoolean default is true, so reading false proves the disable call wrote the key
        // "enable_analytics_fa" to the default preferences.
        MivorioApplication.setAnalyticsDisabled(true);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("enable_analytics_fa", true));
        assertNull(Analytics.firebaseAnalytics);
        // Re-enabling creates an analytics instance again.
        MivorioApplication.setAnalyticsDisabled(false);
        assertNotNull(Analytics.firebaseAnalytics);
    }

    @Test
    public void settingsOpenFromHomeAndTurnAnalyticsOff() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Selecting the settings item must return true. Robolectric records the started intent on
        // the shadow instead of launching it.
        assertTrue(home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.menu_settings)));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The settings screen is built from the captured intent. The main looper is idled so that
        // the fragment transaction has committed before the lookup in android.R.id.content.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        MivorioPreferencesFragment fragment = (MivorioPreferencesFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");
        // The switch must start checked and an analytics instance must exist; one click then turns
        // both off.
        assertTrue(analytics.isChecked());
        assertNotNull(Analytics.firebaseAnalytics);
        analytics.performClick();
        assertFalse(analytics.isChecked());
        assertNull(Analytics.firebaseAnalytics);
    }

    @Test
    public void manifestRegistersTheGlideModuleAndTheReceiver() throws Exception {
        // getReceiverInfo throws NameNotFoundException when the receiver is not declared, and the
        // throws clause turns that into a test failure.
        RuntimeEnvironment.getApplication().getPackageManager().getReceiverInfo(new ComponentName(RuntimeEnvironment.getApplication(), AudioIntentReceiver.class), 0);
        // ManifestParser builds the GlideModule classes named in the manifest's meta-data; exactly
        // one is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // GlideBuilder keeps decodeFormat private, so reflection is the only way to see what the
        // module's applyOptions set.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }

    @Test
    public void detachedGridDropsItsAdapter() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        RecyclerView grid = (RecyclerView) controller.get().findViewById(R.id.home_grid);
        assertNotNull(grid.getAdapter());
        // The grid reference is kept past destroy so the test can check that tearing down the
        // activity detached its adapter.
        controller.pause().stop().destroy();
        assertNull(grid.getAdapter());
    }

    @Test
    public void gridPicksTheColumnCountNearestTheDisplaysColumnWidth() {
        int display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        RecyclerView grid = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
        grid.setLayoutManager(manager);
        // onAttachedToWindow is called directly to make the manager recompute. The grid has not
        // been laid out yet, and the count stays at the 2 given to the constructor.
        manager.onAttachedToWindow(grid);
        assertEquals(2, manager.getSpanCount());
        // Half a display wider than the display: three columns are as wide as two on the display.
        grid.layout(0, 0, display * 3 / 2, 100);
        // After layout the same call recomputes from the new width. For example, on a 480-pixel
        // display the grid becomes 720 pixels wide, and the expected count is 3.
        manager.onAttachedToWindow(grid);
        assertEquals(3, manager.getSpanCount());
    }
}
