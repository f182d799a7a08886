/*
 * Callback for a metadata lookup on one item: a result goes to showTrackInfo, errors with code -3
 * or -1 keep their text in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev710560.app877001;

final class Audio450633$16 implements TrackMetadataLoader.ResultCallback
{
    final Audio450633 activity;
    final AudioItem item;
    
    Audio450633$16(final Audio450633 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String string, final int n) {
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = string;
        }
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        Audio450633.showTrackInfo(this.activity, this.item, trackMetadata);
    }
}
