/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio450591 activity;

    UnableToGetInfoRunnable(Audio450591 audio450591) {
        this.activity = audio450591;
    }

    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
