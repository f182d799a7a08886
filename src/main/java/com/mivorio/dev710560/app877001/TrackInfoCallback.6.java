/*
 * Receives fetched track info for one audio item and fills the activity's track-info fields from
 * it. The title and description always come from the item, and the shoutcast field is always
 * blank. Dialog 3 is removed and dialog 2 shown.
 */
package com.mivorio.dev710560.app877001;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio450617 audio;
    final AudioItem item;

    TrackInfoCallback(Audio450617 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.cancelShowTrackInfoRunnable();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of leaving the values from an
        // earlier track.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.startTrackInfoTimer();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);
    }
}
