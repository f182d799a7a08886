/*
 * Runs when no track info is available for an item. It fills the owner's track-info fields with
 * only the item's title and file, clears artist, album, year and comment, then marks them ready
 * and shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class Audio450600$18 implements Runnable 
{
    final Audio450600 owner;
    final AudioItem item;

    Audio450600$18(Audio450600 audio, AudioItem item) {
        owner=audio;
        this.item=item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audio450600.access$5300(owner);
        Audio450600.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoFile = item.file;
        Audio450600.access$5100(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
