/*
 * Shows the track-info dialog without fetched info: closes dialog 3, resets and prepares the
 * fields, and takes title and description from the item. Artist, album, year and shoutcast are
 * left empty; then the views are refreshed and dialog 2 is shown.
 */
package com.mivorio.dev710560.app877001;

final class Audio450626$18 implements Runnable {
    final Audio450626 activity;
    final AudioItem item;

    Audio450626$18(Audio450626 pFragment, AudioItem pFile){
        this.activity = pFragment;
        this.item = pFile;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfo();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
