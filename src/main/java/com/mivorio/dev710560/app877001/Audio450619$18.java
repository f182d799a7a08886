/*
 * Shows dialog 2 for the captured item with only its title and description, leaving artist, album,
 * genre and comment blank. Compared with the track-info listener, access$5500 is called right
 * after access$5300 instead of after the fields are filled.
 */
package com.mivorio.dev710560.app877001;

final class Audio450619$18
        implements Runnable
{
    final Audio450619 outer;
    final AudioItem item;

    Audio450619$18(Audio450619 paramAudio450619, AudioItem paramAudioItem)
    {
        this.outer = paramAudio450619;
        this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);

        Audio450619.access$5300(this.outer);
        Audio450619.access$5500(this.outer);

        // Only the item's own data is available here, so the other fields are cleared.
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";

        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audio450619.access$5100(this.outer);
        this.outer.infoDialogRequested = true;
        this.outer.showDialog(2);
    }
}
