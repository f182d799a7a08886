/*
 * When track info arrives for one AudioItem, closes one dialog, fills the activity's info fields
 * from the item and the result, marks the info updated and opens another dialog.
 */
package com.mivorio.dev710560.app877001;

final class Audio450624$17 implements TrackInfoListener {
	final Audio450624 activity;
	final AudioItem item;

	Audio450624$17(Audio450624 audio450624, AudioItem audioitem) {
		this.activity = audio450624;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.chooseCover();
		activity.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.updateDurationTypes();
		activity.trackInfoUpdated = true;
		activity.setResultParams();
		activity.showDialog(2);
	}
}
