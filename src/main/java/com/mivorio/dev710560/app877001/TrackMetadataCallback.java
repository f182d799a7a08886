/*
 * Adapts metadata fetch results for one item. On success it hands the metadata to showTrackInfo,
 * and on error it may keep the message on the activity.
 */
package com.mivorio.dev710560.app877001;

final class TrackMetadataCallback implements MetadataFetchTask.ResultCallback {
    final Audio450613 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio450613 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev710560.app877001.MetadataFetchTask.ResultCallback
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Audio450613.showTrackInfo(this.activity, this.item, metadata);
    }

    @Override // com.mivorio.dev710560.app877001.MetadataFetchTask.ResultCallback
    public final void onMetadataError(String errorMessage, int errorCode) {
        // The message is stored only for codes -3 and -1. Any other code leaves the activity
        // unchanged and shows nothing to the user.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = errorMessage;
        }
    }
}
