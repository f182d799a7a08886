/*
 * Runnable that removes dialog 3 and fills the activity's info fields using only the item's title
 * and description, leaving artist, album, genre and comment empty. It then sets showingInfo and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class ItemPlayRunnable implements Runnable {
    final Audio450622 activity;
    final AudioItem item;
    
    ItemPlayRunnable(Audio450622 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio450622.access$5300(this.activity);
        Audio450622.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio450622.access$5100(this.activity);
        this.activity.showingInfo = true;
        this.activity.showDialog(2);
    }
}
