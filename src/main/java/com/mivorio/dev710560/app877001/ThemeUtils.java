package com.mivorio.dev710560.app877001;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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

    /** The color that a theme attribute holds, such as R.attr.colorPrimary. */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource that a theme attribute names, such as R.attr.toolbar_theme; 0 when unset. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The primary text color of a themed context: the color of active controls. */
    static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The secondary text color of a themed context, or the active color when it has none. */
    static int getSecondaryColor(Context themed, int activeColor) {
        return getColor(themed, android.R.attr.textColorSecondary, activeColor);
    }

    private static int getColor(Context themed, int attr, int defaultColor) {
        TypedArray array = themed.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
