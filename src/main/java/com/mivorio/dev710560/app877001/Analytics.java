package com.mivorio.dev710560.app877001;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The analytics instance events go to; null while analytics is off.
 */
public class Analytics {
    static FirebaseAnalytics firebaseAnalytics;

    /** Logs an event, such as ("Audio", "Play", "Audio450596"), while analytics is on. */
    static void logEvent(String category, String action, String label) {
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics != null) {
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("label", label);
            analytics.logEvent(category, params);
        }
    }
}
