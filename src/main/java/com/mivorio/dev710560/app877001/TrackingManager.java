/*
 * Turns on collection through the FirebaseAnalytics instance of the given context; turning off
 * goes through the shared Analytics.firebaseAnalytics reference and then clears it.
 */
package com.mivorio.dev710560.app877001;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Switches analytics collection on and off.
 */
public class TrackingManager {

    static void enable(Context context) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    static void disable() {
        // A null reference leaves nothing to switch off, so a repeated disable does nothing.
        if (Analytics.firebaseAnalytics != null) {
            Analytics.firebaseAnalytics.setAnalyticsCollectionEnabled(false);
            Analytics.firebaseAnalytics = null;
        }
    }
}
