package com.mivorio.dev710560.app877001;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The analytics instance events go to; null while analytics is off.
 */
public class Analytics {
    static FirebaseAnalytics firebaseAnalytics;
}
