/*
 * Closes the activity's dialog and shows a toast saying the track info could not be obtained.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450624$19 implements Runnable {
	final Audio450624 activity;

	Audio450624$19(Audio450624 audio450624) {
		this.activity = audio450624;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
				this.activity,
				R.string.unable_to_get_track_info,
				1)
				.show();
	}
}
