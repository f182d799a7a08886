package com.mivorio.dev710560.app877001;

import android.os.Environment;

/**
 * Whether the audio cache can be used now: its storage is there, and queued tracks may download.
 */
public class CacheSettings {
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownload() {
        return NetworkState.isOnline();
    }
}
