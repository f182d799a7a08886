/*
 * Handles a track-info lookup for one AudioItem by dismissing dialog 3 and filling the owner's
 * track-info fields. The title and description come from the item, and artist, album and year come
 * from trackInfo, or are blank when it is null. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class Audio450615$17 implements TrackInfoListener {
	final Audio450615 owner;
	
	final AudioItem item;
	
	Audio450615$17(Audio450615 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio450615.access$5300(owner);
		owner.trackInfoTitle = item.title;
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
		Audio450615.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio450615.access$5500(owner);
		owner.showDialog(2);
	}
}
