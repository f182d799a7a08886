/*
 * Listener that fills the activity's track info fields from the item's title and description and,
 * when present, the TrackInfo's artist, album and year, then replaces the loading dialog with the
 * info dialog.
 */
package com.mivorio.dev710560.app877001;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio450632 activity;
	final AudioItem item;

	TrackInfoCallback(Audio450632 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo ti) {
    	// Dialog 3 shows track info loading, dialog 2 the track info itself.
    	activity.removeDialog(3);
		activity.resetTrackInfoViews();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";		
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoState();
		activity.showDialog(2);
    }
}
