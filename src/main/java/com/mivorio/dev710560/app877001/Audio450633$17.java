/*
 * Closes dialog 3, fills the activity's track-info fields from a TrackInfo and the item, then
 * shows dialog 2; title and description always come from the item.
 */
package com.mivorio.dev710560.app877001;

final class Audio450633$17 implements TrackInfoListener {
    final Audio450633 activity;
    final AudioItem item;

    Audio450633$17(final Audio450633 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio450633.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens dialog 2, with artist, album and year set blank rather than
        // left holding earlier values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio450633.bindTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio450633.refreshTrackInfoState(this.activity);
        this.activity.showDialog(2);
    }
}
