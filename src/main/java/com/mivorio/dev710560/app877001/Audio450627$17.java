/*
 * Fills the activity's track info fields from the loaded result and the captured item, refreshes
 * the views and dialog, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class Audio450627$17 implements TrackInfoListener {
	private final Audio450627 activity;
	private final AudioItem item;
	
	Audio450627$17(Audio450627 envir, AudioItem audioItem) {
		activity = envir;
		item = audioItem;
		}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		activity.removeDialog(3);
		activity.hideTrackInfoProgress();
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than leaving the previous track's
		// values in place.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
			}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoDialog();
		activity.showDialog(2);
		}
	}
