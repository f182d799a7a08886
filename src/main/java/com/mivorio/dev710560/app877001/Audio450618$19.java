/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app877001;

import android.widget.Toast;

final class Audio450618$19 implements Runnable
{
	final Audio450618 outer;

	Audio450618$19(Audio450618 audio)
	{
		super();
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
