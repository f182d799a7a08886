/*
 * A fallback that fills the track fields from the item alone, with blank artist, album, genre and
 * details. Unlike $17, it releases the request before setting the fields, then shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class Audio450618$18 implements Runnable
{
	final Audio450618 outer;
	final AudioItem item;

	Audio450618$18(Audio450618 audio, AudioItem audioItem)
	{
		super();
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.releaseTrackInfoRequest();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackDetails = "";
		outer.trackPath = item.path;
		outer.updateTrackInfo();
		outer.trackInfoAvailable = true;
		outer.showDialog(2);
	}
}
