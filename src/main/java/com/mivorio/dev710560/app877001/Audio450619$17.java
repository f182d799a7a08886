/*
 * Fills the outer activity's track-info fields from a track-info lookup for one item, then shows
 * dialog 2. A null result leaves artist, album and genre empty. Title and description always come
 * from the captured item.
 */
package com.mivorio.dev710560.app877001;

final class Audio450619$17
        implements TrackInfoListener
{
    final Audio450619 outer;
    final AudioItem item;

    Audio450619$17(Audio450619 paramAudio450619, AudioItem paramAudioItem)
    {
        this.outer = paramAudio450619;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.outer.removeDialog(3);

        Audio450619.access$5300(this.outer);

        this.outer.infoTitle = this.item.title;
        if (paramTrackInfo != null)
        {
            this.outer.infoArtist = paramTrackInfo.artist;
            this.outer.infoAlbum = paramTrackInfo.album;

            this.outer.infoGenre = paramTrackInfo.genre;
        }
        else
        {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";

            this.outer.infoGenre = "";
        }

        // The comment is always blank here, whether or not track info arrived.
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;





        Audio450619.access$5100(this.outer);

        // The requested flag is set before showDialog(2).
        this.outer.infoDialogRequested = true;

        Audio450619.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
