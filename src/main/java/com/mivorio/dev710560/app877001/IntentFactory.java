package com.mivorio.dev710560.app877001;

import android.net.Uri;

/**
 * Makes the URIs that the website screens hand to other apps.
 */
public class IntentFactory {

    /**
     * The URI to start another app with.
     *
     * @param code one of the app's hidden codes; it stays opaque and nothing is decoded, so the
     *             URI is handed on as it came
     */
    static Uri createIntent(Uri uri, int code) {
        return uri;
    }

    /** The URI that a browser is given in place of the WebView: the link without surrounding spaces. */
    static Uri fallbackUri(Uri uri) {
        return Uri.parse(uri.toString().trim());
    }
}
