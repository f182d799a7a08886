/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast, where duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450626$19 implements Runnable {
    final Audio450626 activity;

    Audio450626$19(Audio450626 pFragment){
        this.activity = pFragment;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
