/*
 * Receives one MetadataFetchTask result for a captured AudioItem. Metadata goes to access$3300 on
 * the outer Audio450605, and only error codes -3 and -1 record the URL in lastCheckedUrl.
 */
package com.mivorio.dev710560.app877001;

final class Audio450605$16 implements MetadataFetchTask.ResultCallback {
  final /* synthetic */ Audio450605 outer;
  final /* synthetic */ AudioItem val$item;

  Audio450605$16(Audio450605 audio, AudioItem item) {
    outer = audio;
    val$item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    Audio450605.access$3300(outer, val$item, trackMetadata);
  }

  @Override
  public final void onError(String url, int errorCode) {
    if ((errorCode == -3) || (errorCode == -1))
      outer.lastCheckedUrl = url;
  }
}
