/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio450617 audio;

    UnableToGetTrackInfoRunnable(Audio450617 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
