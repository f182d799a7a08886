/*
 * Shows the owner's track-info dialog for an item using only its title and description, with
 * artist, album, year and shoutcast set to empty strings before the views are refreshed.
 */
package com.mivorio.dev710560.app877001;

final class BlankTrackInfoRunnable implements Runnable {
    final AudioItem item;
    
    final Audio450609 owner;

    BlankTrackInfoRunnable(Audio450609 audio450609, AudioItem item) {
        this.owner = audio450609;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        
        owner.clearTrackInfo();

        // Here the dialog is prepared before the fields are filled, whereas TrackInfoLoadListener
        // prepares it after updating the views.
        owner.prepareTrackInfoDialog();
        
        owner.trackInfoTitle = item.title;
        
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.updateTrackInfoViews();
        
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
    }
}
