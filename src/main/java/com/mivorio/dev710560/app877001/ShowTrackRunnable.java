/*
 * Shows dialog 2 for an item using only its title and description: it removes dialog 3, ends the
 * pending request, resets the info state, fills the fields, refreshes the dialog and then shows
 * it.
 */
package com.mivorio.dev710560.app877001;

final class ShowTrackRunnable implements Runnable {
    private final AudioItem item;
    final Audio450591 activity;

    ShowTrackRunnable(Audio450591 audio450591, AudioItem audioItem) {
        this.activity = audio450591;
        this.item = audioItem;
    }

    public final void run() {
        this.activity.removeDialog(3);
        this.activity.onTrackInfoRequestFinished();
        // The reset runs before the fields are assigned here, whereas TrackInfoCallback resets
        // only after assigning them.
        this.activity.resetTrackInfoState();
        this.activity.infoTitle = this.item.title;
        // Artist, album, genre and comment are blanked so no values from an earlier track remain.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
