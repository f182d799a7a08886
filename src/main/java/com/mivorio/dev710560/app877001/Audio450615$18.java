/*
 * Runnable that dismisses dialog 3, then shows dialog 2 for one AudioItem using only its title and
 * description, with artist, album, year and the shoutcast field left blank.
 */
package com.mivorio.dev710560.app877001;

final class Audio450615$18 implements Runnable {
	final Audio450615 owner;
	final AudioItem item;
	Audio450615$18 (Audio450615 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio450615.access$5300(owner);
		Audio450615.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio450615.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
