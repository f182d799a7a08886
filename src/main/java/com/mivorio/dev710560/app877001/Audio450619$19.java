/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450619$19
        implements Runnable
{
    final Audio450619 outer;

    Audio450619$19(Audio450619 paramAudio450619)
    {
        this.outer = paramAudio450619;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);

        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
