/*
 * Track-info listener for one AudioItem that removes dialog 3, fills the outer Audio450629's
 * trackInfo fields from the item and the received TrackInfo, sets showingTrackInfo and then shows
 * dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class Audio450629$17 implements TrackInfoListener {
   final Audio450629 outer;
   final AudioItem item;

   Audio450629$17(Audio450629 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      Audio450629.access$5300(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // A null TrackInfo blanks artist, album and year instead of failing, so dialog 2 still opens
      // with the item's title and description.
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
      this.outer.trackInfoDescription = this.item.description;
      Audio450629.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      Audio450629.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
