/*
 * Shows the track-info dialog for the captured item with only the title and description filled and
 * every other field blank. It matches the null-info path of Audio450602$17, except that
 * access$5500 runs before the fields are set rather than after.
 */
package com.mivorio.dev710560.app877001;

final class Audio450602$18 implements Runnable {
    final Audio450602 this$0;
    final AudioItem val$item;

    Audio450602$18(Audio450602 audio450602, AudioItem audioItem) {
        this.this$0 = audio450602;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Audio450602.access$5300(this.this$0);
        Audio450602.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio450602.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
