/*
 * Shows the track-info dialog for one audio item using only its title and description, after
 * removing dialog 3 and hiding the progress indicator.
 */
package com.mivorio.dev710560.app877001;

final class Audio450631$18 implements Runnable {
	final Audio450631 audio;
	final AudioItem mAudioItem;

	Audio450631$18(Audio450631 activity,
			AudioItem cur) {
		this.audio = activity;
		this.mAudioItem = cur;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideTrackInfoProgress();
		// Called before the fields are overwritten and before showingTrackInfo is set.
		audio.saveTrackInfoState();
		audio.trackInfoTitle = mAudioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = mAudioItem.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
