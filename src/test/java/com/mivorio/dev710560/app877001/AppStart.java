/*
 * Runs the app under Robolectric as a smoke test. It finds the launcher activity from the package
 * manager's launch intent, builds and shows it, and prints its visible texts and menu titles to
 * standard output. It then clicks the settings item, builds the activity that click started, and
 * prints that screen too. Last, it tries to draw the launcher's window into target/home.png, and
 * if native drawing fails it prints the reason instead.
 */
package com.mivorio.dev710560.app877001;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The README's start command: boots the app from its manifest (the Application, then the
 * launcher activity), prints what the launcher shows, opens the settings from its menu and prints
 * them, and writes a PNG of the launcher where native graphics draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The launcher is taken from the manifest's launch intent, so the test follows whichever
        // activity the manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through its lifecycle to resumed, and visible attaches its
        // window so the views are laid out and have sizes.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        System.out.println("Launcher: " + launcher.getName());
        View root = activity.getWindow().getDecorView();
        print(root);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // getOptionsMenu can be null when the activity has no options menu; the loop condition
        // then prints nothing.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
        // Robolectric records the activity this click starts without launching it, so the next
        // line reads the intent and builds that activity by hand.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        Activity settingsScreen = Robolectric.buildActivity(Class.forName(settings.getComponent().getClassName()).asSubclass(Activity.class), settings)
                .setup().visible().get();
        // Runs work posted to the main looper, such as a pending fragment commit, before the
        // settings views are printed.
        ShadowLooper.idleMainLooper();
        System.out.println("Settings: " + settingsScreen.getClass().getName());
        print(settingsScreen.getWindow().getDecorView());
        try {
            // Uses the launcher root's laid-out size; a zero width or height makes createBitmap
            // throw, which the catch below reports.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/home.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No PNG: native graphics do not draw here (" + e + ")");
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with non-empty text are printed, in depth-first order through the view
        // tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
