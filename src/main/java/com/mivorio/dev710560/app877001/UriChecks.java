package com.mivorio.dev710560.app877001;

import android.net.Uri;

/**
 * Checks and display forms of the links that the website screens handle.
 */
public class UriChecks {

    /** Longest link text that shortDisplayName keeps. */
    private static final int SHORT_LENGTH = 40;

    /**
     * An app link: mivorio://Screen/page opens a screen of this app (see BrowserIntents.openAppLink).
     */
    static boolean isMivorioUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** The link as a person reads it, with its escapes decoded. */
    static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** The display text cut to SHORT_LENGTH characters, ending in an ellipsis when cut. */
    static String shortDisplayName(String displayName) {
        if (displayName.length() <= SHORT_LENGTH) {
            return displayName;
        }
        return displayName.substring(0, SHORT_LENGTH - 1) + "\u2026";
    }

    /** A tel: link as the dialer takes it: the number alone, without the slashes of tel://. */
    static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceFirst("^//", ""), null);
    }

    /**
     * Pages that only the WebView can show, the app's own (file:) and about: pages; they stay in it
     * even when links open externally.
     */
    static boolean shouldLoadInternally(Uri uri) {
        return "file".equals(uri.getScheme()) || "about".equals(uri.getScheme());
    }
}
