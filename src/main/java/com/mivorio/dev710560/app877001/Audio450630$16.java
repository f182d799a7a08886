/*
 * Callback bound to one Audio450630 and one AudioItem. A metadata result is handed to access$3300
 * with that item, and a failure only stores its text.
 */
package com.mivorio.dev710560.app877001;

final class Audio450630$16 implements TrackMetadataFetcher.ResultCallback {
  final Audio450630 this$0;
  final AudioItem val$a;

  Audio450630$16(Audio450630 paramAudio450630, AudioItem paramAudioItem) {
    this$0 = paramAudio450630;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackMetadata paramTrackMetadata) {
    Audio450630.access$3300(this$0, val$a, paramTrackMetadata);
  }
  
  @Override
  public final void onFailure(String paramString, int paramInt) {
    // Keep the returned text for these two error codes
    if (paramInt == -3 || paramInt == -1)
      this$0.lastBad7Html = paramString; 
  }
}
