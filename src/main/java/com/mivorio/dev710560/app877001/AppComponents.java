package com.mivorio.dev710560.app877001;

import android.app.Application;

/**
 * Starts the application's outside components. The push and ad services are stand-ins here
 * (see README) that need no start, so there is nothing to do.
 */
public class AppComponents {

    static void init(Application application) {
    }
}
