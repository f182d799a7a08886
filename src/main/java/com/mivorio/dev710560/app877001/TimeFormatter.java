package com.mivorio.dev710560.app877001;

import java.util.Locale;

/**
 * Formats a track time for the player's time labels.
 */
public class TimeFormatter {

    /** For example 0 gives "0:00" and 754000 gives "12:34"; an hour or more gives "1:02:03". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
