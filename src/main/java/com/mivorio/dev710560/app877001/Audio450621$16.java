package com.mivorio.dev710560.app877001;

    /**
     * Passes a load result on to the activity and keeps the message
     * of certain load errors.
     */
    final class Audio450621$16 implements LoadTask.ResultListener {
         Audio450621$16(Audio450621 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
         }
        
		@Override
		public void onResult(LoadResult result) {
			Audio450621.access$3300(audio, item, result);
		}

		@Override
		public void onError(String s, int errorCode) {
			// Only codes -3 and -1 keep their message. Other errors leave loadErrorMessage
			// unchanged.
			if (errorCode == -3 || errorCode == -1) {
				audio.loadErrorMessage = s;
			}
		}
        
        final AudioItem item;
        
        final Audio450621 audio;
    }
