/*
 * Callback for a metadata request about one AudioItem. A result is passed with the owner and item
 * to Audio450600.access$3300. For error codes -3 or -1 the error text is stored in
 * owner.lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev710560.app877001;

final class Audio450600$16 implements ItemCallbacks.ResultCallback {
    final Audio450600 owner;
    final AudioItem item;

    Audio450600$16(Audio450600 audio, AudioItem item) {
        owner=audio;
        this.item=item;
    }

    @Override
    public void onResult(TrackMetadata metadata) 
    {
        Audio450600.access$3300(owner, item, metadata);
    }

    @Override
    public void onError(String error, int statusCode) 
    {
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = error;
        }
    }
}
