/*
 * Result listener for a load started for one audio item: for result codes -3 and -1 it keeps the
 * raw response HTML on the owner, and it passes the final result together with the item to the
 * owner's access$3300 helper.
 */
package com.mivorio.dev710560.app877001;

final class Audio450596$16
        implements ResultLoader.ResultListener {
    final Audio450596 owner;
    final AudioItem item;

    Audio450596$16(Audio450596 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResponse(String resultHtml, int resultCode) {
        if ((resultCode == -3) || (resultCode == -1)) {
            owner.lastBadHtml = resultHtml;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        Audio450596.access$3300(owner, item, result);
    }
}
