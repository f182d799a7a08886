/*
 * A Runnable that removes dialog 3 and shows a long toast saying track information could not be
 * retrieved.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	final Audio450607 audio;
	ErrorToastRunnable(Audio450607 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
