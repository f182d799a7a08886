/*
 * Robolectric tests for the web screens in SCREENS, with every check repeated for each screen.
 * They cover launching from the home grid, choosing the start page, sending links by scheme to
 * other apps or to another screen, the external-link modes, refresh and Back, load errors, the
 * geolocation permission flow, and downloads. Each test takes the screen's WebView, WebViewClient,
 * WebChromeClient or DownloadListener from Robolectric shadows and calls their callbacks directly.
 * It then reads from the shadows what was started, loaded or toasted. Turning on
 * checkActivities(true) makes startActivity throw when no installed activity matches, which is how
 * the no-app paths are reached.
 */
package com.mivorio.dev710560.app877001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * Intent extra carrying a page path such as "/location.html", which the screen appends to its
     * asset folder.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev710560.app877001.NAVIGATION_PAGE";
    private static final List<Class<? extends MivorioActivity>> SCREENS = Arrays.asList(Website656022.class, Website656024.class);
    /**
     * Fine then coarse, the order in which the grant results are passed to
     * onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void homeOpensEachScreenOnItsPageAndUpReturns() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.home_grid);
        // Tile positions follow the activity_000_classes array, so a screen's tile is at the index
        // of its simple name there.
        List<String> classes = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            // The tile is created and bound by hand with view type 0 rather than laid out, so its
            // click listener runs on a detached view.
            RecyclerView.ViewHolder tile = grid.getAdapter().createViewHolder(grid, 0);
            grid.getAdapter().bindViewHolder(tile, classes.indexOf(screen.getSimpleName()));
            String title = ((TextView) tile.itemView.findViewById(R.id.tile_title)).getText().toString();
            tile.itemView.performClick();

            // The screen is built from the intent that the tile click recorded on the home shadow.
            MivorioActivity activity = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup().get();
            assertEquals(title, activity.getSupportActionBar().getTitle());
            // With no NAVIGATION_PAGE extra, the screen loads index.html from its own asset
            // folder.
            assertEquals("file:///android_asset/" + screen.getSimpleName() + "/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
            assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // Up must start HomeActivity and also finish the screen.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void navigationPageAndSavedStateChooseThePage() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            String folder = "file:///android_asset/" + screen.getSimpleName();
            Intent intent = new Intent(app, screen).putExtra(NAVIGATION_PAGE, "/location.html");
            assertEquals(folder + "/location.html", shadowOf(webView(Robolectric.buildActivity(screen, intent).setup().get())).getLastLoadedUrl());

            // A second instance starts without the extra. Pushing two history entries makes
            // location.html the current page, and recreate runs the save-and-restore cycle, so the
            // new instance must reopen that page instead of index.html.
            ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(screen).setup();
            shadowOf(webView(controller.get())).pushEntryToHistory(folder + "/index.html");
            shadowOf(webView(controller.get())).pushEntryToHistory(folder + "/location.html");
            controller.recreate();
            assertEquals(folder + "/location.html", shadowOf(webView(controller.get())).getLastLoadedUrl());
        }
    }

    @Test
    public void linksStartTheIntentOfTheirScheme() {
        String[][] links = {
                {"tel://5550100", Intent.ACTION_DIAL, "tel:5550100"},
                {"sms:5550100", Intent.ACTION_VIEW, "sms:5550100"},
                {"smsto:5550100", Intent.ACTION_SENDTO, "smsto:5550100"},
                {"mailto:?subject=Hello", Intent.ACTION_VIEW, "mailto:?subject=Hello"},
                {"geo:0,0?q=Mivorio", Intent.ACTION_VIEW, "geo:0,0?q=Mivorio"},
                {"market://details?id=app877001", Intent.ACTION_VIEW, "market://details?id=app877001"},
                {"vnd.youtube:mivorio", Intent.ACTION_VIEW, "vnd.youtube:mivorio"},
        };
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            for (String[] link : links) {
                // True means the WebView does not load the link itself. link[0] serves as the
                // failure message so the failing scheme is named.
                assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(link[0], link[1], started.getAction());
                assertEquals(link[2], started.getDataString());
            }
            // A mivorio link names a screen class by its host and passes its path on as the
            // NAVIGATION_PAGE extra. Either screen can open the other.
            assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website656024/location.html"));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Website656024.class.getName(), started.getComponent().getClassName());
            assertEquals("/location.html", started.getStringExtra(NAVIGATION_PAGE));

            // Asset file links stay in the WebView: the method returns false and nothing is
            // started.
            assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Website656022/location.html"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void linkThatNoAppTakesShowsTheScreensMessage() {
        // No apps are installed, so every start fails and the screen shows a toast instead. A
        // dialer link gets the dialer message, other schemes get the generic one, and a mivorio
        // link whose host names no screen gets a message formatted with the URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] links = {
                {"tel:5550100", app.getString(R.string.dialer_not_available)},
                {"smsto:5550100", app.getString(R.string.no_app_found_to_open_url)},
                {"mivorio://Nowhere/index.html", app.getString(R.string.failed_to_open_url, "mivorio://Nowhere/index.html")},
        };
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            for (String[] link : links) {
                // The link is still reported as handled even though nothing started.
                assertTrue(shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), link[0]));
                assertEquals(link[1], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void externalModeOpensLinksInABrowser() throws Exception {
        // Only an http viewer is installed, so the https link below has no taker and ends in the
        // no-app toast.
        addViewer("com.browser", "http", null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The flags match SCREENS by index: the first screen gets openExternally and the second
        // gets useAppLinks. Each is expected to send http links out of the WebView.
        String[] flags = {"openExternally", "useAppLinks"};
        for (int i = 0; i < SCREENS.size(); i++) {
            MivorioActivity activity = Robolectric.buildActivity(SCREENS.get(i)).setup().get();
            set(activity, flags[i], true);
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // The http link leaves as an intent that carries the URL and the BROWSABLE category.
            assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/page.html"));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("http://127.0.0.1:8080/page.html", started.getDataString());
            assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

            // Even in external mode, asset links load inside the WebView.
            assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Website656022/location.html"));
            assertTrue(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1:8443/page.html"));
            assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndBackWalksHistoryFirst() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // While a page loads, the refresh item's action view is expanded to show progress.
            MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            String page = "file:///android_asset/" + screen.getSimpleName() + "/location.html";
            // The page callbacks are called directly: starting a load expands the item and
            // finishing it collapses it.
            client.onPageStarted(webView, page, null);
            assertTrue(refresh.isActionViewExpanded());
            client.onPageFinished(webView, page);
            assertFalse(refresh.isActionViewExpanded());

            // After about:blank, refresh reloads the page that went through the client callbacks
            // above rather than the blank page.
            webView.loadUrl("about:blank");
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            assertEquals(page, shadowOf(webView).getLastLoadedUrl());

            // With two history entries, the first Back steps the WebView back to index.html and
            // keeps the screen open. The second Back has no history left and finishes the screen.
            shadowOf(webView).pushEntryToHistory("file:///android_asset/" + screen.getSimpleName() + "/index.html");
            shadowOf(webView).pushEntryToHistory(page);
            back(activity);
            assertEquals("file:///android_asset/" + screen.getSimpleName() + "/index.html", webView.getUrl());
            assertFalse(activity.isFinishing());
            back(activity);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void failedPageIsBlankedAndRetryLoadsItAgain() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            String page = "file:///android_asset/" + screen.getSimpleName() + "/location.html";
            client.onPageStarted(webView, page, null);
            // A load error after the page started replaces the content with about:blank and shows
            // a retry dialog.
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The positive button retries the load. The main looper is idled so that the reload
            // runs, after which the failed page is the last one loaded again.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void locationPromptRunsThePermissionFlow() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
            final List<Boolean> answers = new ArrayList<>();
            GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
                @Override
                public void invoke(String origin, boolean allow, boolean retain) {
                    answers.add(allow);
                }
            };
            // geolocationEnabled is false by default, so the first prompt is answered false at
            // once. The expected answers are false, false, true, true.
            chrome.onGeolocationPermissionsShowPrompt("file://", callback);

            set(activity, "geolocationEnabled", true);
            // With rationale turned on, the screen shows an explanatory dialog. Its negative
            // button answers the second prompt with false.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
            chrome.onGeolocationPermissionsShowPrompt("file://", callback);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Rationale is turned off so that the next prompt requests the permissions directly.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], false);

            chrome.onGeolocationPermissionsShowPrompt("file://", callback);
            // The request uses code 1. Granting both permissions in the result answers the pending
            // prompt with true.
            assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

            // Once the permissions are granted, the prompt is answered true without a request.
            // They are denied again afterwards so that the next screen in the loop starts from the
            // same state.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
            chrome.onGeolocationPermissionsShowPrompt("file://", callback);
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
            assertEquals(Arrays.asList(false, false, true, true), answers);
        }
    }

    @Test
    public void downloadGoesToAnAppForItsTypeElseToABrowser() throws Exception {
        // With only a browser installed, the PDF download goes to the browser as a plain URL
        // intent carrying no MIME type.
        addViewer("com.browser", "http", null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart("http://127.0.0.1:8080/guide.pdf", "", "", "application/pdf", 10);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("http://127.0.0.1:8080/guide.pdf", started.getDataString());
            assertNull(started.getType());
        }
        // After a viewer for application/pdf is installed, the download intent carries that type.
        addViewer("com.reader", "http", "application/pdf");
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart("http://127.0.0.1:8080/guide.pdf", "", "", "application/pdf", 10);
            assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
        }
    }

    @Test
    public void downloadThatNoAppOrBrowserTakesShowsTheScreensMessage() {
        // With nothing installed, neither a typed viewer nor a browser takes the download, so the
        // screen toasts the no-app message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart("http://127.0.0.1:8080/guide.pdf", "", "", "application/pdf", 10);
            assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Both screens use R.id.webView1 for their WebView.
     */
    private static WebView webView(MivorioActivity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    /** Presses and releases Back. */
    private static void back(MivorioActivity activity) {
        // Both a down and an up event are dispatched so that the screen sees a full key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Sets one of a screen's fixed settings, which the app itself never changes. */
    private static void set(MivorioActivity activity, String name, boolean value) throws Exception {
        // getDeclaredField only finds fields declared on the screen's own class, not on a
        // superclass, and otherwise throws NoSuchFieldException.
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(activity, value);
    }

    /** Installs an app that views links of the scheme, and of the MIME type when one is given. */
    private void addViewer(String packageName, String scheme, String mimeType) throws Exception {
        // The viewer's class name is made up from the package. The filter matches VIEW intents in
        // the DEFAULT and BROWSABLE categories for the scheme. Once a data type is added, it
        // matches only intents that carry that type.
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        if (mimeType != null) {
            filter.addDataType(mimeType);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}
