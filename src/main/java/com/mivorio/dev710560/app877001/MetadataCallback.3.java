/*
 * Hands a metadata fetch result back to the activity it was built with, passing the stored item to
 * showTrackInfo.
 */
package com.mivorio.dev710560.app877001;

final class MetadataCallback implements MetadataFetcher.ResultCallback {
    
    final Audio450614 activity;
    final AudioItem item;

    MetadataCallback(final Audio450614 a, final AudioItem i) {
        activity = a;
        item = i;
    }
    
    /**
     * Handle track metadata
     * 
     * @param tm metadata
     */
    @Override
    public final void onResult(final TrackMetadata tm) {
        activity.showTrackInfo(item, tm);
    }

    @Override
    public final void onError(final String returnedHtml, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
        // ignored and nothing is shown.
        switch (errorCode) {
        case -3:
        case -1:
            activity.lastBadHtml = returnedHtml;
        }
    }
}
