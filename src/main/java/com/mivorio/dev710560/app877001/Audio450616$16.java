/*
 * Receives the metadata fetch result for one item. Success shows the track info on the owner,
 * error codes -3 and -1 store the message in owner.lastBadHtml, and other errors are ignored.
 */
package com.mivorio.dev710560.app877001;

final class Audio450616$16 implements MetadataFetchTask.ResultCallback {

	final Audio450616 owner;
	final AudioItem item;
	
	Audio450616$16(Audio450616 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = message;
		}
	}

}
