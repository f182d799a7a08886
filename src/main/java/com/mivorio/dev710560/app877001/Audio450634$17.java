/*
 * When track info arrives for an AudioItem, removes dialog 3, fills the outer activity's track
 * info fields, and shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class Audio450634$17 implements TrackInfoListener {
    final Audio450634 outer;
    final AudioItem val$item;

    Audio450634$17(Audio450634 audio450634, AudioItem audioItem) {
        this.outer = audio450634;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio450634.access$5300(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        // A null trackInfo gives empty artist, album and year rather than nulls, so dialog 2 is
        // built the same way either way; title and description always come from the item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio450634.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio450634.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
