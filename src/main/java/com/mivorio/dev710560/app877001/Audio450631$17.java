/*
 * Fills the activity's track-info fields from a TrackInfo for one audio item, leaving artist,
 * album and year blank when none arrived. It removes dialog 3, refreshes the views, saves the
 * state and then shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class Audio450631$17 implements TrackInfoListener {
	final Audio450631 audio;
	final AudioItem mAudioItem;

	Audio450631$17(Audio450631 activity,
			AudioItem cur) {
		this.audio = activity;
		this.mAudioItem = cur;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideTrackInfoProgress();
		audio.trackInfoTitle = mAudioItem.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared in both branches, since this listener never receives a shoutcast value.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = mAudioItem.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Runs only after every field and the showing flag have been set.
		audio.saveTrackInfoState();
		audio.showDialog(2);
	}
}
