/*
 * Runnable that closes the track info loading dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio450632 activity;
	
	TrackInfoErrorRunnable(Audio450632 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dialog 3 shows track info loading.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
