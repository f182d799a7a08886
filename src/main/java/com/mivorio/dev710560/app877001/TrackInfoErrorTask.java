/*
 * Removes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio450614 activity;
    
    TrackInfoErrorTask(final Audio450614 a) {
        activity = a;
    }

    @Override
    public final void run() {
    	activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
