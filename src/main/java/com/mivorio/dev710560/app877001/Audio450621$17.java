/*
 * Receives the retrieved track info for one item and closes the progress dialog. It copies the
 * title, file name and any artist, album and art URL into the activity's track fields, then marks
 * the info available and shows the track info dialog.
 */
package com.mivorio.dev710560.app877001;

    /**
     * Shows the track info dialog once the track info has been retrieved.
     *
     */
	final class Audio450621$17 implements TrackInfoListener {
        Audio450621$17(Audio450621 audio, AudioItem item) {
         this.audio = audio;
         this.item = item;
        }
       
		@Override
		public void onTrackInfo(TrackInfo result) {
			// Dialog 3: track info progress
			audio.removeDialog(3);
			Audio450621.access$5300(audio);
			audio.trackTitle = item.title;
			// A null result still opens the dialog, with those three fields set to empty strings.
			if (result != null) {
				audio.trackArtist = result.artist;
				audio.trackAlbum = result.album;
				audio.trackAlbumArtUrl = result.albumArtUrl;
			} else {
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackAlbumArtUrl = "";
			}
			audio.trackLink = "";
			audio.trackFileName = item.fileName;
			Audio450621.access$5100(audio);
			audio.trackInfoAvailable = true;
			Audio450621.access$5500(audio);
			// Dialog 2: track info
			audio.showDialog(2);
		}
       
        final AudioItem item;
       
        final Audio450621 audio;
	}
