/*
 * Fills the track-info fields of Audio450604 from a TrackInfo result for one item, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app877001;

final class Audio450604$17 implements TrackInfoListener

  {
     final Audio450604 audio;
     final AudioItem item;
	
	Audio450604$17(Audio450604 audio, AudioItem item)
    {	this.audio = audio;
        this.item = item;
    }
	
	@Override
	public final void onTrackInfo(final TrackInfo track)
    {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null track still shows the dialog: artist, album and year become empty strings, while
        // the title and description still come from the item.
        if (track != null)
        {
            this.audio.trackInfoArtist = track.artist;
            this.audio.trackInfoAlbum = track.album;
            this.audio.trackInfoYear = track.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast text is blanked whether or not a track arrived.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfo();
        this.audio.showDialog(2);
        return;
    }
	
}
