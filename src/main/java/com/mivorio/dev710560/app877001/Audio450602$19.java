/*
 * Closes dialog 3 on the enclosing Audio450602 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450602$19 implements Runnable {
    final Audio450602 this$0;

    Audio450602$19(Audio450602 audio450602) {
        this.this$0 = audio450602;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
