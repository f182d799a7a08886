/*
 * Metadata-fetch callback tied to one AudioItem: a result goes with that item to Audio450629's
 * access$3300; failures with code -3 or -1 keep the response in lastHtml, and other failures are
 * dropped.
 */
package com.mivorio.dev710560.app877001;

final class Audio450629$16 implements MetadataFetcher.ResultCallback {
   final Audio450629 outer;
   final AudioItem item;

   Audio450629$16(Audio450629 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      Audio450629.access$3300(this.outer, this.item, metadata);
   }

   @Override
   public final void onFailure(String response, int code) {
      if (code == -3 || code == -1) {
         this.outer.lastHtml = response;
      }

   }
}
