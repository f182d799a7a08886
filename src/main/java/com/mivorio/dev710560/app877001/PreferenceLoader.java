package com.mivorio.dev710560.app877001;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Loads the settings screen's entries from res/xml/preferences.xml.
 */
public class PreferenceLoader {

    static void loadPreferences(PreferenceFragmentCompat fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
        // The switch stores its own value; the application turns tracking off or on with it.
        fragment.findPreference("enable_analytics_fa").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                MivorioApplication.setAnalyticsDisabled(!(Boolean) newValue);
                return true;
            }
        });
    }
}
