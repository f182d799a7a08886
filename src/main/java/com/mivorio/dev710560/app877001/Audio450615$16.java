/*
 * Forwards a metadata fetch result for one AudioItem to the owning Audio450615 through its static
 * helper; on an error with reason -3 or -1 it keeps the rejected text in owner.lastBadHtml.
 */
package com.mivorio.dev710560.app877001;

final class Audio450615$16 implements MetadataFetchTask.ResultCallback {
	final Audio450615 owner;
	
	final AudioItem item;
	
	Audio450615$16(Audio450615 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(TrackMetadata result) {
		Audio450615.access$3300(owner, item, result);
	}
	@Override
	public final void onError(String bad, int reason) {
		if ((reason == -3) || (reason == -1)) {
			owner.lastBadHtml = bad;
		}
	}
}
