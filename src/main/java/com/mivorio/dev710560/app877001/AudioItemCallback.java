package com.mivorio.dev710560.app877001;

final class AudioItemCallback implements MetadataFetchTask.Listener {
	private final Audio450598 owner;

	private final AudioItem item;

	AudioItemCallback(Audio450598 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// A status page that could not be read (null) keeps the item's URL on the owner, so the
		// next request for it is not fetched again.
		if (metadata == null) {
			owner.lastBadHtml = item.uri;
		}
		owner.showTrackInfoDialog(item, metadata);
	}
}
