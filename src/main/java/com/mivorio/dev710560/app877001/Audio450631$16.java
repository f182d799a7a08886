/*
 * Passes fetched metadata for one audio item to the activity's track-info dialog; on failure it
 * keeps the returned html only for response codes -3 and -1 and ignores all other codes.
 */
package com.mivorio.dev710560.app877001;

final class Audio450631$16 implements TrackMetadataFetcher.ResultCallback {
	final Audio450631 audio;
	final AudioItem mAudioItem;

	Audio450631$16(Audio450631 activity, AudioItem cur) {
		this.audio = activity;
		this.mAudioItem = cur;
	}

	@Override
	public final void onMetadata(TrackMetadata shoutcastInfo) {
		audio.showTrackInfoDialog(mAudioItem, shoutcastInfo);
	}

	@Override
	public final void onFailure(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBad7Html = html;
		}
	}
}
