/*
 * A track info listener bound to one activity and one audio item. When info arrives, it closes
 * dialog 3 and fills the activity's track info fields from the item and the result. It then
 * refreshes the views and the state and shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio450613 activity;
    final AudioItem item;

    TrackInfoCallback(Audio450613 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev710560.app877001.TrackInfoListener
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio450613.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks the artist, album and year. Title and description always come from
        // the item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared on this path, whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio450613.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio450613.updateTrackInfoState(this.activity);
        this.activity.showDialog(2);
    }
}
