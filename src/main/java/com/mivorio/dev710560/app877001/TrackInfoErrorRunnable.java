/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio450598 owner;

	TrackInfoErrorRunnable(Audio450598 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
