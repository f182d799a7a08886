/*
 * Passes a metadata lookup result for one AudioItem to the activity; on error, only codes -3 and
 * -1 store the message in metadataErrorMessage, and other codes are dropped.
 */
package com.mivorio.dev710560.app877001;

final class Audio450624$16 implements TrackMetadataLoader.ResultCallback {
	final Audio450624 activity;
	final AudioItem item;

	Audio450624$16(Audio450624 audio450624, AudioItem audioitem) {
		this.activity = audio450624;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		activity.onTrackMetadata(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			activity.metadataErrorMessage = s;
	}
}
