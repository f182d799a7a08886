/*
 * Loads track info for one item into the activity's fields and then swaps dialog 3 for dialog 2.
 * It follows the same steps as ShowTrackInfoTask but takes artist, album and year from the result.
 */
package com.mivorio.dev710560.app877001;

final class TrackInfoCallback implements TrackInfoListener {
    
    final Audio450614 activity;
    final AudioItem item;
    
    TrackInfoCallback(final Audio450614 a, final AudioItem i) {
        activity = a;
        item = i;
    }
    
    /**
     * Handle track info
     * 
     * @param trackInfo information
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.trackInfoTitle = item.title;

        // A null result counts as no info: artist, album and year become empty strings, while the
        // title and description still come from the item.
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
        activity.trackInfoDescription = item.description;

        activity.prepareTrackInfoDialog();
        
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoViews();                
        
        activity.showDialog(2);
    }
}
