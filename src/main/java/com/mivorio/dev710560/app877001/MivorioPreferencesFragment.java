/*
 * Preference screen whose onCreatePreferences hands the fragment to
 * PreferenceLoader.loadPreferences, ignoring the saved state and rootKey arguments.
 */
package com.mivorio.dev710560.app877001;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceLoader.loadPreferences(this);
    }
}
