/*
 * Fills the owner's track-info fields from a TrackInfo result, then shows dialog 2 after removing
 * dialog 3. The title and description come from the bound item, and the shoutcast field is
 * cleared. Artist, album and year come from the result, or are set to empty strings when the
 * result is null, so the fields left over from a previous track are never shown.
 */
package com.mivorio.dev710560.app877001;

final class TrackInfoLoadListener implements TrackInfoListener {
    private final AudioItem item;

    private final Audio450609 owner;

    TrackInfoLoadListener(Audio450609 audio450609, AudioItem item) {
        this.owner = audio450609;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        owner.removeDialog(3);
        
        owner.clearTrackInfo();
        
        owner.trackInfoTitle = item.title;
        
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        
        owner.showingTrackInfo = true;
        
        // The dialog is prepared only after the fields and views are updated, just before
        // showDialog.
        owner.prepareTrackInfoDialog();
        
        owner.showDialog(2);
    }
}
