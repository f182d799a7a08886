/*
 * Receives TrackInfo for one item and opens dialog 2 with it. It removes dialog 3, calls
 * onStopGetMetadata, fills the title and description from the item, then refreshes the status text
 * and play button.
 */
package com.mivorio.dev710560.app877001;

final class TrackInfoCallback implements TrackInfoListener {

	private final Audio450607 audio;
 	final AudioItem item;

	TrackInfoCallback(Audio450607 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.onStopGetMetadata();
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with the artist, album and year fields blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setStatusText();
		audio.showingTrackInfo = true;
		audio.setPlayPauseButton();
		audio.showDialog(2);
	}
}
