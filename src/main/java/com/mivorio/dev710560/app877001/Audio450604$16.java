/*
 * Forwards a load result for one item to the Audio450604 instance's showTrackInfo. On error, it
 * keeps the message in lastBadHtml when the code is -3 or -1 and drops it otherwise.
 */
package com.mivorio.dev710560.app877001;

final class Audio450604$16 implements ItemCallbacks.ResultListener

  {
     final Audio450604 audio;
     final AudioItem item;
	
	Audio450604$16(Audio450604 audio, final AudioItem item)
    {
		this.audio = audio;
		this.item = item;
    }
	
	 @Override
	 public final void onResult(LoadResult loadResult)
    {
        this.audio.showTrackInfo(this.item, loadResult);
        return;
    }
	 
    @Override
    public final void onError(String s, int i)
    {
        // Only these codes keep the returned text.
        if (i == -3 || i == -1)
            this.audio.lastBadHtml = s;
        return;
    }
	 
  }
