/*
 * Runnable that dismisses dialog 3 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450615$19 implements Runnable {
	final Audio450615 owner;
	Audio450615$19 (Audio450615 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
