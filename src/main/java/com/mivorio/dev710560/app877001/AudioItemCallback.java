package com.mivorio.dev710560.app877001;

final class AudioItemCallback implements TrackMetadataFetcher.ResultCallback {
	private final Audio450598 owner;

	private final AudioItem item;

	AudioItemCallback(Audio450598 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.onTrackMetadataLoaded(item, metadata);
	}

	@Override
	public final void onStatus(String html, int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML on the owner; other codes are
		// ignored.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
