/*
 * Passes fetched metadata for the bound item to the owner's showTrackInfo, and on some error codes
 * records the failing string in the owner.
 */
package com.mivorio.dev710560.app877001;

final class MetadataResultCallback implements TrackMetadataFetcher.ResultCallback {
    final AudioItem item;
    
    final Audio450609 owner;

    MetadataResultCallback(Audio450609 audio450609, AudioItem item) {
        this.owner = audio450609;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }
    
    @Override
    public final void onError(String bad, int result) {
        // Only codes -3 and -1 record the string; any other error code is ignored.
        if (result == -3 || result == -1) {
            owner.lastBadUrl = bad;
        }
    }
}
