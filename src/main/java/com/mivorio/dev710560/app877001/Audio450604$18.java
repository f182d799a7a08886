/*
 * Runnable that shows dialog 2 for one item with only its title and description. The artist,
 * album, year and shoutcast fields are set to empty strings, the same values Audio450604$17 uses
 * when its track is null.
 */
package com.mivorio.dev710560.app877001;

final class Audio450604$18 implements Runnable 

  { final AudioItem item;
     final Audio450604 audio;
	
	Audio450604$18(Audio450604 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
		
	@Override
	public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoFields();
        // showingTrackInfo is set before refreshTrackInfo and showDialog run.
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfo();
        this.audio.showDialog(2);
        return;
    }
	
  }
