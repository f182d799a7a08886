/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450634$19 implements Runnable {
    final Audio450634 outer;

    Audio450634$19(Audio450634 audio450634) {
        this.outer = audio450634;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
