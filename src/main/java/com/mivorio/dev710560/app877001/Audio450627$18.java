/*
 * Runnable that removes dialog 3 and then shows dialog 2 with track info for the captured item,
 * leaving its metadata fields blank.
 */
package com.mivorio.dev710560.app877001;

final class Audio450627$18 implements Runnable {
	private final Audio450627 activity;
	private final AudioItem item;
	
	Audio450627$18(Audio450627 envir, AudioItem audioItem) {
		activity = envir;
		item = audioItem;
		}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideTrackInfoProgress();
		activity.refreshTrackInfoDialog();
		// Only title and description come from the item; artist, album, year and shoutcast are
		// cleared, as for a null metadata result.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		}
	}
