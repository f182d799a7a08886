/*
 * Fallback for when no track info is available: fills the activity's info fields from the item's
 * title and description, blanks the rest, and shows the same dialog as Audio450624$17.
 */
package com.mivorio.dev710560.app877001;

final class Audio450624$18 implements Runnable {
	final Audio450624 activity;
	final AudioItem item;

	Audio450624$18(Audio450624 audio450624, AudioItem audioitem) {
		this.activity = audio450624;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.chooseCover();
		activity.setResultParams();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.updateDurationTypes();
		activity.trackInfoUpdated = true;
		activity.showDialog(2);
	}
}
