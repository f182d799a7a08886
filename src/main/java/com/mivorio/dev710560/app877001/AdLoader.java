package com.mivorio.dev710560.app877001;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's loader of the ad service, which is not here: it loads no ad, so a
 * screen's ad space stays empty.
 */
public class AdLoader {

    static void load(Activity activity, LinearLayout adLayout) {
    }

    /** Called when a screen comes back, for fresh ads; there are none to drop. */
    static void reset() {
    }
}
