/*
 * Shows the same track info dialog as the listener does, but with only the item's title and
 * description and every other field blank.
 */
package com.mivorio.dev710560.app877001;

final class Audio450634$18 implements Runnable {
    final Audio450634 outer;
    final AudioItem val$item;

    Audio450634$18(Audio450634 audio450634, AudioItem audioItem) {
        this.outer = audio450634;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio450634.access$5300(this.outer);
        // Unlike the listener, access$5500 is called here before the fields are filled in.
        Audio450634.access$5500(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio450634.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
