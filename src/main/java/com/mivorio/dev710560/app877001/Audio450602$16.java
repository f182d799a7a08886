/*
 * Handles an item load result for the enclosing Audio450602: a result is passed, together with the
 * captured AudioItem, to access$3300, while an error only stores its tag as lastBadHtml, and only
 * for some codes.
 */
package com.mivorio.dev710560.app877001;

final class Audio450602$16 implements ItemCallbacks.ResultListener {
    final Audio450602 this$0;
    final AudioItem val$item;

    Audio450602$16(Audio450602 audio450602, AudioItem audioItem) {
        this.this$0 = audio450602;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev710560.app877001.ItemCallbacks.ResultListener
    public final void onResult(LoadResult result) {
        Audio450602.access$3300(this.this$0, this.val$item, result);
    }

    @Override // com.mivorio.dev710560.app877001.ItemCallbacks.ResultListener
    public final void onError(String resultTag, int errorCode) {
        // Only codes -3 and -1 record the tag; any other error code leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = resultTag;
        }
    }
}
