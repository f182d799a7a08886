/*
 * Passes fetched metadata, together with the item it was created for, to onGetMetadataComplete. On
 * error code -3 or -1 it keeps the returned HTML in lastBadHtml and ignores other errors.
 */
package com.mivorio.dev710560.app877001;

import com.mivorio.dev710560.app877001.TrackMetadataFetcher.ResultCallback;

final class MetadataCallback implements ResultCallback {

	private final Audio450607 audio;
 	final AudioItem item;

	MetadataCallback(Audio450607 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata meta) {
		audio.onGetMetadataComplete(item, meta);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
