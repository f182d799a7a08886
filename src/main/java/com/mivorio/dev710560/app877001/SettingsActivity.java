/*
 * Shows the settings screen by placing MivorioPreferencesFragment in the activity's content view.
 */
package com.mivorio.dev710560.app877001;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the settings, MivorioPreferencesFragment.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation; after a recreation the fragment manager restores the
        // fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MivorioPreferencesFragment()).commit();
        }
    }
}
