package com.mivorio.dev710560.app877001;

	/**
	 * Shows the track info dialog without retrieved track info.
	 *
	 */
	final class Audio450621$18 implements Runnable {
		Audio450621$18(Audio450621 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public void run() {
			// Dialog 3: track info progress
			audio.removeDialog(3);
			Audio450621.access$5300(audio);
			Audio450621.access$5500(audio);
			audio.trackTitle = item.title;
			// No info was retrieved, so the dialog shows only the title and file name.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackAlbumArtUrl = "";
			audio.trackLink = "";
			audio.trackFileName = item.fileName;
			Audio450621.access$5100(audio);
			// Set before showDialog so the dialog treats the fields as ready.
			audio.trackInfoAvailable = true;
			// Dialog 2: track info
			audio.showDialog(2);
		}

		final AudioItem item;

		final Audio450621 audio;
	}
