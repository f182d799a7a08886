/*
 * Handles the result of a metadata fetch for one AudioItem: a result is passed with the item to
 * the activity's showTrackInfo. An error with reason -3 or -1 stores its text in
 * activity.lastBadHtml, and any other reason is ignored.
 */
package com.mivorio.dev710560.app877001;

final class Audio450626$16 implements MetadataFetchTask.ResultCallback {
    final Audio450626 activity;
    final AudioItem item;

    Audio450626$16(Audio450626 pFragment, AudioItem pFile){
        this.activity = pFragment;
        this.item = pFile;
    }
    @Override
    public final void onError(String error, int reason) {
        if (reason == -3 || reason == -1) {
            activity.lastBadHtml = error;
        }
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(this.item, metadata);
    }
}
