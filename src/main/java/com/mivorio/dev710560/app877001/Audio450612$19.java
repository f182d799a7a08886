/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450612$19
  implements Runnable
{
    final Audio450612 activity;

    Audio450612$19(Audio450612 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
