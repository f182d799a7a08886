/*
 * Receives the outcome of a metadata fetch for one audio item. A loaded result is forwarded to the
 * activity with that item, and error codes -3 and -1 store the returned html in its lastBadHtml
 * field.
 */
package com.mivorio.dev710560.app877001;

final class MetadataCallback implements MetadataFetchTask.ResultCallback {

    final Audio450617 audio;
    final AudioItem item;

    MetadataCallback(Audio450617 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.onMetadataLoaded(item, metadata);
    }

    /**
     * Error codes other than -3 and -1 are ignored.
     */
    @Override
    public final void onError(String html, int errCode) {
        if (errCode == -3) {
            audio.lastBadHtml = html;
        } else if (errCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
