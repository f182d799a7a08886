/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450616$19 implements Runnable {

	final Audio450616 owner;
	
	Audio450616$19(Audio450616 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
