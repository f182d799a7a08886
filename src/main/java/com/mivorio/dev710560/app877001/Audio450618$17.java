/*
 * Handles track info arriving for one AudioItem. It removes dialog 3, resets the outer track
 * fields, fills them from the item and the info (blank artist, album and genre when the info is
 * null), then updates the display, releases the request and shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class Audio450618$17 implements TrackInfoListener
{
	final Audio450618 outer;
	final AudioItem item;

	Audio450618$17(Audio450618 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackDetails = "";
		outer.trackPath = item.path;
		outer.updateTrackInfo();
		// Set only after updateTrackInfo has filled the fields.
		outer.trackInfoAvailable = true;
		outer.releaseTrackInfoRequest();
		outer.showDialog(2);
	}
}
