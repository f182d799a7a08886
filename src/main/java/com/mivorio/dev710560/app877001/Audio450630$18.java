/*
 * Runnable that opens dialog 2 for one AudioItem without fetched details. Title and location come
 * from the item, and the other track fields are blanked.
 */
package com.mivorio.dev710560.app877001;

final class Audio450630$18 implements Runnable {
  final Audio450630 this$0;
  final AudioItem val$a;

  Audio450630$18(Audio450630 paramAudio450630, AudioItem paramAudioItem) {
    this$0 = paramAudio450630;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio450630.access$5300(this$0);
    // Unlike the listener in Audio450630$17, access$5500 runs here before the fields are filled.
    Audio450630.access$5500(this$0);
    this$0.trackTitle = val$a.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackLocation = val$a.location;
    Audio450630.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
