/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class FailureRunnable implements Runnable {
    final Audio450622 activity;
    
    FailureRunnable(Audio450622 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
