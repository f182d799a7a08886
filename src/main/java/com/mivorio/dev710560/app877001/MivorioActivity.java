package com.mivorio.dev710560.app877001;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the screen's layout, makes its toolbar the action bar, and takes Up
 * back to the home screen, whose list names this screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers once per screen class whether the home screen lists it, so that Up can go there.
     */
    public static class ParentChecker {
        private Boolean reachable;

        /**
         * @param style the home screen's look; every look lists its screens the same way
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            if (reachable == null) {
                reachable = Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
            }
            return reachable;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The screens that the parent, the home screen, lists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; onCreate calls it first, so views can be looked up after it. */
    protected abstract void setContentView();

    /**
     * Takes the toolbar colors of a palette swatch; -1 means no color. The toolbar has no image
     * here to take a swatch from.
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    /** Called when ads may be loaded later than the screen; the ad service is a stand-in. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Adds the items that every screen shares (settings) to the screen's own menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        if (addSharedItems) {
            inflater.inflate(R.menu.shared_options_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
