/*
 * Callback that passes fetched metadata for one item to the activity's track info dialog and, on
 * error, may keep the HTML response on the activity.
 */
package com.mivorio.dev710560.app877001;

final class MetadataResultCallback implements MetadataFetcher.ResultCallback {
	final Audio450632 activity;
	final AudioItem item;
	
	MetadataResultCallback(final Audio450632 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		activity.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String htmlResponse, int retryCount) {
		// Only codes -3 and -1 keep the response.
		if (retryCount == -3 || retryCount == -1) {
			// Any other value leaves lastBadHtml holding whatever was stored there before.
			activity.lastBadHtml = htmlResponse;
		}
	}
};
