/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, since 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450633$19 implements Runnable
{
    final Audio450633 activity;
    
    Audio450633$19(final Audio450633 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
