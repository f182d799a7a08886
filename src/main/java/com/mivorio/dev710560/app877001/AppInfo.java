package com.mivorio.dev710560.app877001;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public class AppInfo {

    /** The app's build number (its versionCode); 0 when the package cannot be read. */
    static int getConfigId(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The app's name, for a share text with no track in it.
     *
     * @param nameId -1, the app's own label: the one name the screens ask for
     */
    static String getAppName(Context context, int nameId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
