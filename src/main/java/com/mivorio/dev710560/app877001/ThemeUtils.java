package com.mivorio.dev710560.app877001;

import android.content.Context;

/**
 * Theme and screen measures that the views and screens read.
 */
public class ThemeUtils {

    /** Whether grids pick their column count from the width they get (res/values/bools.xml). */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
