/*
 * Forwards the metadata fetched for one audio item to the activity's handleMetadata, and records
 * the error message for codes -3 and -1.
 */
package com.mivorio.dev710560.app877001;

final class MetadataCallback implements MetadataFetcher.ResultCallback {
    private final AudioItem item;
    final Audio450591 activity;

    MetadataCallback(Audio450591 audio450591, AudioItem audioItem) {
        this.activity = audio450591;
        this.item = audioItem;
    }

    public final void onResult(TrackMetadata trackMetadata) {
        this.activity.handleMetadata(this.item, trackMetadata);
    }

    public final void onError(String str, int i) {
        // Any other error code leaves the previously stored lastErrorMessage unchanged.
        if (i == -3 || i == -1) {
            this.activity.lastErrorMessage = str;
        }
    }
}
