/*
 * Fills the track-info fields of an Audio450605 from a captured AudioItem and an optional
 * TrackInfo, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class Audio450605$17 implements TrackInfoListener {
  final /* synthetic */ Audio450605 outer;
  final /* synthetic */ AudioItem val$item;

  Audio450605$17(Audio450605 audio, AudioItem item) {
    outer = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    Audio450605.access$5300(outer);
    outer.trackInfoTitle = val$item.title;
    // A null TrackInfo sets artist, album and year to empty strings, so values from an earlier
    // track are overwritten.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = val$item.description;
    Audio450605.access$5100(outer);
    outer.showingTrackInfo = true;
    Audio450605.access$5500(outer);
    outer.showDialog(2);
  }
}
