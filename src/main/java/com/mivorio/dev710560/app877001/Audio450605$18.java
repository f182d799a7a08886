/*
 * Runnable that shows the track-info dialog for an AudioItem using only its title and description,
 * and first closes dialog 3.
 */
package com.mivorio.dev710560.app877001;

final class Audio450605$18 implements Runnable {
  final /* synthetic */ Audio450605 outer;
  final /* synthetic */ AudioItem val$item;

  Audio450605$18(Audio450605 audio, AudioItem item) {
    outer = audio;
    val$item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio450605.access$5300(outer);
    Audio450605.access$5500(outer);
    outer.trackInfoTitle = val$item.title;
    // Blanked so that values from an earlier track are not shown.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = val$item.description;
    Audio450605.access$5100(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
