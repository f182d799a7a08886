/*
 * Closes dialog 3 on the activity and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio450613 activity;

    TrackInfoErrorRunnable(Audio450613 activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
