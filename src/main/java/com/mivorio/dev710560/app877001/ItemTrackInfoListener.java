/*
 * When track info arrives, fills the activity's info fields for one item and shows dialog 2. The
 * title and description always come from the item, and the artist, album and genre come from the
 * info.
 */
package com.mivorio.dev710560.app877001;

final class ItemTrackInfoListener implements TrackInfoListener {
    final Audio450622 activity;
    final AudioItem item;
    
    ItemTrackInfoListener(Audio450622 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio450622.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and genre set to empty strings.
        if(info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }

        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio450622.access$5100(this.activity);
        this.activity.showingInfo = true;
        Audio450622.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
