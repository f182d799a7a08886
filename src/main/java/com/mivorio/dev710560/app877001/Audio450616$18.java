/*
 * Fills the owner's track info from the item's title and description alone, with every other field
 * empty. It then removes dialog 3, refreshes the views and shows dialog 2, in the same order as
 * Audio450616$17.
 */
package com.mivorio.dev710560.app877001;

final class Audio450616$18 implements Runnable {
	
	final Audio450616 owner;
	final AudioItem item;
	
	Audio450616$18(Audio450616 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.clearTrackInfo();
	
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.prepareTrackInfo();
	
		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}

}
