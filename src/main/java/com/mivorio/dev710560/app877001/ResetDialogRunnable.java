/*
 * Rebuilds the owner's track info dialog from the item alone: it removes dialog 3, resets the
 * track info dialog, blanks artist, album, year and shoutcast, then shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class ResetDialogRunnable implements Runnable {
	private final Audio450598 owner;
	private final AudioItem item;

	ResetDialogRunnable(Audio450598 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissTrackInfoDialog();
		owner.resetTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoButtons();

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
