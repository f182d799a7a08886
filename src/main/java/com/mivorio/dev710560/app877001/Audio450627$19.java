/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450627$19 implements Runnable {
	private final Audio450627 activity;
	
	Audio450627$19(Audio450627 envir) {
		activity = envir;
		}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
		}
	}
