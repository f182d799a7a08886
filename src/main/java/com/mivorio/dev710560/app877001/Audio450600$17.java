/*
 * Handles the track info returned for one AudioItem: it removes dialog 3, fills the owner's
 * trackInfo fields, and shows dialog 2. A null TrackInfo leaves artist, album and year empty.
 * Title and file always come from the item, and trackInfoReady is set before the dialog appears.
 */
package com.mivorio.dev710560.app877001;

final class Audio450600$17 implements TrackInfoListener 
{
    final Audio450600 owner;
    final AudioItem item;

    Audio450600$17(Audio450600 audio, AudioItem item) {
        owner=audio;
        this.item=item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio450600.access$5300(owner);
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
        // The comment is cleared in both cases, since this listener reads no comment from the
        // result.
        owner.trackInfoComment = "";
        owner.trackInfoFile = item.file;
        Audio450600.access$5100(owner);
        owner.trackInfoReady = true;
        Audio450600.access$5500(owner);
        owner.showDialog(2);
    }
}
