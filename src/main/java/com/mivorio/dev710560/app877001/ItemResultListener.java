/*
 * Passes a finished load result for one item to the activity through access$3300, and keeps the
 * status message only for codes -3 and -1.
 */
package com.mivorio.dev710560.app877001;

final class ItemResultListener implements LoadTask.ResultListener {
    final Audio450622 activity;
    final AudioItem item;
    
    ItemResultListener(Audio450622 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(LoadResult result) {
        Audio450622.access$3300(this.activity, this.item, result);
    }
    
    @Override
    public final void onStatus(String message, int code) {
        // For any other code, statusMessage stays unchanged.
        if(code == -3 || code == -1) {
            this.activity.statusMessage = message;
        }

    }
}
