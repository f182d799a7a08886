package com.mivorio.dev710560.app877001;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the apps and screens that the website screens hand their links to.
 */
public class BrowserIntents {

    /**
     * Opens the screen of this app that an app link names, mivorio://Screen/page: the screen by
     * its class name, the page (under the screen's assets folder) as its NAVIGATION_PAGE.
     *
     * @return false when no screen of that name exists
     */
    static boolean openAppLink(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        intent.putExtra("com.mivorio.dev710560.app877001.NAVIGATION_PAGE", uri.getPath());
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent for a text-message link: smsto: writes to the number, sms: views it. */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens the URL in a browser; throws ActivityNotFoundException when there is none. */
    static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
    }
}
