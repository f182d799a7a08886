/*
 * Track-info callback for one audio item that closes dialog 3, fills the owner's track-info fields
 * and then shows dialog 2. The title and description always come from the item; artist, album and
 * year come from the received TrackInfo, or become empty strings when it is null, and the
 * shoutcast field is always cleared.
 */
package com.mivorio.dev710560.app877001;

final class Audio450596$17 implements TrackInfoListener {
    final Audio450596 owner;
    final AudioItem item;

    Audio450596$17(Audio450596 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio450596.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio450596.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio450596.access$5500(owner);
        owner.showDialog(2);
    }
}
