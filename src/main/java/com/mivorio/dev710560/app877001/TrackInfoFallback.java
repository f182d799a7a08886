/*
 * Shows the track info dialog using only the item's title and description, with every other field
 * blank. Callers use it as a runnable when no track data is available.
 */
package com.mivorio.dev710560.app877001;

final class TrackInfoFallback implements Runnable {
    final Audio450613 activity;
    final AudioItem item;

    TrackInfoFallback(Audio450613 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Audio450613.resetTrackInfo(this.activity);
        // Here the state update runs before the fields are filled and before showingTrackInfo is
        // set, whereas TrackInfoCallback runs it afterwards.
        Audio450613.updateTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio450613.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
