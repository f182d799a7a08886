/*
 * When track info arrives for the captured item, closes dialog 3, fills the enclosing
 * Audio450602's track-info fields from the item and the info, and then opens dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class Audio450602$17 implements TrackInfoListener {
    final Audio450602 this$0;
    final AudioItem val$item;

    Audio450602$17(Audio450602 audio450602, AudioItem audioItem) {
        this.this$0 = audio450602;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev710560.app877001.TrackInfoListener
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio450602.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info still opens the dialog, with the artist, album and year blank rather than
        // null.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, because TrackInfo supplies no value for it.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio450602.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio450602.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
