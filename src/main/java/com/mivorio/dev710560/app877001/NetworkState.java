/*
 * Reads the active network from ConnectivityManager, reached through the application context so
 * callers need no Context; each call asks afresh.
 */
package com.mivorio.dev710560.app877001;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection.
 */
public class NetworkState {
    public static boolean isOnline() {
        NetworkInfo networkInfo = activeNetwork();
        // No active network at all counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Whether the device is online over Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo networkInfo = activeNetwork();
        // A connected mobile network gives false here, though isOnline is true.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MivorioApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
