/*
 * Removes the owner's dialog with id 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio450609 owner;

    TrackInfoErrorRunnable(Audio450609 audio450609) {
        this.owner = audio450609;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        
        Toast
                .makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
