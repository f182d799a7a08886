/*
 * Passes a metadata result for one AudioItem back to the Audio450634 instance, and keeps the HTML
 * from certain errors.
 */
package com.mivorio.dev710560.app877001;

final class Audio450634$16 implements MetadataFetchTask.ResultCallback {
    final Audio450634 outer;
    final AudioItem val$item;

    Audio450634$16(Audio450634 audio450634, AudioItem audioItem) {
        this.outer = audio450634;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        Audio450634.access$3300(this.outer, this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the HTML; any other error is ignored and leaves
        // lastBadHtml as it was.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.outer.lastBadHtml = html;
        }
    }
}
