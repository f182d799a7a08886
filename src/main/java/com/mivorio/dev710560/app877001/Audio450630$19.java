package com.mivorio.dev710560.app877001;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast; 1 is
 * Toast.LENGTH_LONG.
 */
final class Audio450630$19 implements Runnable {
  final Audio450630 this$0;

  Audio450630$19(Audio450630 paramAudio450630) {
    this$0 = paramAudio450630;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
