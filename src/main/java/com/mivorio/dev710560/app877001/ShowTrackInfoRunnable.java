/*
 * Opens dialog 2 showing only the item's own title and description. It first removes dialog 3 and
 * calls onStopGetMetadata, then clears the artist, album, year and shoutcast fields and refreshes
 * the play button and status text.
 */
package com.mivorio.dev710560.app877001;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio450607 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio450607 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.onStopGetMetadata();
		audio.setPlayPauseButton();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setStatusText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
