/*
 * Handles track info for one item. It removes dialog 3, resets the owner's track-info fields from
 * the item title and description and from the received artist, album and year, then refreshes the
 * views and shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class Audio450616$17 implements TrackInfoListener {

	final Audio450616 owner;
	final AudioItem item;
	
	Audio450616$17(Audio450616 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so the views never receive
		// null for these fields.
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
		
		owner.prepareTrackInfo();

		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}

}
