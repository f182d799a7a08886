/*
 * When track info arrives, closes dialog 3, fills the activity's track-info fields and shows
 * dialog 2. Title and description come from the item, while artist, album and year come from
 * trackInfo, or are empty when it is null. The shoutcast field is always cleared, and the views
 * are refreshed only after every field is set.
 */
package com.mivorio.dev710560.app877001;

final class Audio450626$17 implements TrackInfoListener {
    final Audio450626 activity;
    final AudioItem item;

    Audio450626$17(Audio450626 pFragment, AudioItem pFile){
        this.activity = pFragment;
        this.item = pFile;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfo();
        activity.showDialog(2);
    }
}
