/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450604$19 implements Runnable

  {
     final Audio450604 audio;
	
	Audio450604$19(Audio450604 audio)
    {
		this.audio = audio;
    }
	
 @Override
 public final void run()
    {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
        return;
    }
	
  }
