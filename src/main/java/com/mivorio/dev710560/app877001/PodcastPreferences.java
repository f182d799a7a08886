package com.mivorio.dev710560.app877001;

import android.content.Context;

/**
 * The player settings of the audio screens.
 */
public class PodcastPreferences {

    /** Every track is played as a stream: there is no other player type to choose. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
