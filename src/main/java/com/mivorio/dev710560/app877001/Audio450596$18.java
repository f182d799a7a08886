/*
 * Runnable for one audio item that closes dialog 3 and shows dialog 2 using only the item's title
 * and description, with the artist, album, year and shoutcast fields cleared. Unlike the TrackInfo
 * callback, it calls access$5500 before setting the fields.
 */
package com.mivorio.dev710560.app877001;

final class Audio450596$18 implements Runnable {
    final Audio450596 owner;
    final AudioItem item;

    Audio450596$18(Audio450596 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio450596.access$5300(owner);
        Audio450596.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio450596.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
