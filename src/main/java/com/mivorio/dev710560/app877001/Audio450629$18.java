/*
 * Runnable for one AudioItem that removes dialog 3 and then opens dialog 2 with only the item's
 * title and description, blanking the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev710560.app877001;

final class Audio450629$18 implements Runnable {
   final Audio450629 outer;
   final AudioItem item;

   Audio450629$18(Audio450629 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio450629.access$5300(this.outer);
      // Here access$5500 runs before the fields are set, while the track-info listener calls it
      // after them.
      Audio450629.access$5500(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio450629.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
