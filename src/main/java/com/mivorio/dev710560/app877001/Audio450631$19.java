/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450631$19 implements Runnable {
	final Audio450631 audio;

	Audio450631$19(Audio450631 activity) {
		this.audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
