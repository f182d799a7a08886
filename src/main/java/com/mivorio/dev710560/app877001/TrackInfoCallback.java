/*
 * Receives the result of a track-info lookup for one audio item and shows it in dialog 2. It
 * removes dialog 3 and ends the request. It takes title and description from the item and artist,
 * album and genre from the result, then refreshes and shows the dialog.
 */
package com.mivorio.dev710560.app877001;

final class TrackInfoCallback implements TrackInfoListener {
    private final AudioItem item;
    final Audio450591 activity;

    TrackInfoCallback(Audio450591 audio450591, AudioItem audioItem) {
        this.activity = audio450591;
        this.item = audioItem;
    }

    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.onTrackInfoRequestFinished();
        this.activity.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre set to empty strings.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is always cleared, whatever the result holds.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        // The reset comes after the fields are filled and before showDialog, the reverse of
        // ShowTrackRunnable's order.
        this.activity.resetTrackInfoState();
        this.activity.showDialog(2);
    }
}
