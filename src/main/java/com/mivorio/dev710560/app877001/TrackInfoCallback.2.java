package com.mivorio.dev710560.app877001;

final class TrackInfoCallback implements TrackInfoListener {
	private final Audio450598 owner;

	private final AudioItem item;

	TrackInfoCallback(Audio450598 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 and any open track info dialog are closed before dialog 2 is shown with the new
		// fields.
		owner.removeDialog(3);
		owner.dismissTrackInfoDialog();

		owner.trackInfoTitle = item.title;

		// A null result empties artist, album and year so no values from an earlier track remain.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoButtons();

		owner.showingTrackInfo = true;

		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}
}
