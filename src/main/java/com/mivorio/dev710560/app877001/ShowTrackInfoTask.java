/*
 * Fills the activity's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio450614 activity;
    
    ShowTrackInfoTask(final Audio450614 a, final AudioItem i) {
        activity = a;
        item = i;
    }

    @Override
    public final void run() {
    	activity.removeDialog(3);

        // The fields are assigned only after clearTrackInfo, so the values set below are the ones
        // prepareTrackInfoDialog and refreshTrackInfoViews see.
        activity.clearTrackInfo();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.prepareTrackInfoDialog();
        
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoViews();
        activity.showDialog(2);
    }
}
