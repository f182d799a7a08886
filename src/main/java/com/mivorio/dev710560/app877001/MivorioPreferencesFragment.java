package com.mivorio.dev710560.app877001;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Preference entries are loaded through PreferenceLoader for this fragment.
     */
    public final void a() {
        PreferenceLoader.loadPreferences(this);
    }
}
