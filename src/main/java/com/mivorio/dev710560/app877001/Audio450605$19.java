/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a Toast with
 * duration 1, Toast.LENGTH_LONG.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450605$19 implements Runnable {
  final /* synthetic */ Audio450605 outer;

  Audio450605$19(Audio450605 audio) {
    outer = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
