package com.mivorio.dev710560.app877001;

import android.widget.Toast;

	/**
	 * Reports that the track info could not be retrieved.
	 *
	 */
	final class Audio450621$19 implements Runnable {
		Audio450621$19(Audio450621 audio) {
			this.audio = audio;
		}

		@Override
		public void run() {
			// Dialog 3: track info progress
			audio.removeDialog(3);
			// Only the progress dialog is removed; the track info dialog is not shown.
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audio450621 audio;
	}
