package com.mivorio.dev710560.app877001;

import android.support.v7.preference.PreferenceManager;

/**
 * Work done once when the application starts.
 */
public class StartupTasks {

    /**
     * Applies the analytics choice stored by the settings screen; analytics is on by default.
     */
    static void run() {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean("enable_analytics_fa", true);
        MivorioApplication.setAnalyticsDisabled(!enabled);
    }
}
