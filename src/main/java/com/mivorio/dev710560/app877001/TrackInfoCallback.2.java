package com.mivorio.dev710560.app877001;

final class TrackInfoCallback implements TrackInfoTask.Listener {
	private final Audio450598 owner;

	private final AudioItem item;

	TrackInfoCallback(Audio450598 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(String title, String album, String artist, String year) {
		// Dialog 3 and any open track info dialog are closed before dialog 2 is shown with the new
		// fields.
		owner.removeDialog(3);
		owner.dismissTrackInfoDialog();

		owner.trackInfoTitle = item.title;

		// A tag the track lacks comes as null, so no values from an earlier track remain.
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoButtons();

		owner.showingTrackInfo = true;

		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}
}
