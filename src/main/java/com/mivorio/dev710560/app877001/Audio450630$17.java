/*
 * Listener that fills the Audio450630 track fields for one AudioItem and then opens dialog 2.
 * Title and location always come from the item. Artist, album and genre come from the track info,
 * or are blanked when it is null, and the comment is always blanked.
 */
package com.mivorio.dev710560.app877001;

final class Audio450630$17 implements TrackInfoListener {
  final Audio450630 this$0;
  final AudioItem val$a;

  Audio450630$17(Audio450630 paramAudio450630, AudioItem paramAudioItem) {
    this$0 = paramAudio450630;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this$0.removeDialog(3);
    Audio450630.access$5300(this$0);
    this$0.trackTitle = val$a.title;
    if (paramTrackInfo != null) {
      this$0.trackArtist = paramTrackInfo.artist;
      this$0.trackAlbum = paramTrackInfo.album;
      this$0.trackGenre = paramTrackInfo.genre;
    } else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    } 
    this$0.trackComment = "";
    this$0.trackLocation = val$a.location;
    Audio450630.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio450630.access$5500(this$0);
    this$0.showDialog(2);
  }
}
