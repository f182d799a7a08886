/*
 * Shows the track-info dialog with only the item's title and description, leaving artist, album,
 * year and shoutcast blank.
 */
package com.mivorio.dev710560.app877001;

final class Audio450633$18 implements Runnable
{
    final Audio450633 activity;
    final AudioItem item;
    
    Audio450633$18(final Audio450633 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio450633.clearTrackInfo(this.activity);
        // Here the state is refreshed before the fields are filled and before showingTrackInfo is
        // set to true.
        Audio450633.refreshTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio450633.bindTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
