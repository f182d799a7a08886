/*
 * Fills the activity's track-info fields from one audio item alone, using its title and
 * description and blank artist, album, year and shoutcast fields. It then clears any pending show
 * runnable, starts the track-info timer and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev710560.app877001;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio450617 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio450617 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // prepareTrackInfo is called here before the fields are set, whereas TrackInfoCallback
        // calls it after setting them.
        audio.removeDialog(3);
        audio.cancelShowTrackInfoRunnable();
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.startTrackInfoTimer();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
