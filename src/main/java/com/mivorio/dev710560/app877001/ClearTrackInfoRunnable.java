/*
 * Runnable that swaps the loading dialog for the track info dialog, filling in only the item's
 * title and description and blanking the artist, album, year and shoutcast fields before
 * refreshing the views.
 */
package com.mivorio.dev710560.app877001;

final class ClearTrackInfoRunnable implements Runnable {
	final Audio450632 activity;
	final AudioItem item;
	
	ClearTrackInfoRunnable(final Audio450632 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 shows track info loading, dialog 2 the track info itself.
		activity.removeDialog(3);
		activity.resetTrackInfoViews();
		activity.updateTrackInfoState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);	
	}
}
