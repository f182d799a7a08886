/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450600$19 implements Runnable {
    final Audio450600 owner;

    Audio450600$19(Audio450600 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
