/*
 * Receives the outcome of loading an audio item for the outer activity. Results are handed to the
 * outer class together with the captured item. Status messages are kept only for two specific
 * codes.
 */
package com.mivorio.dev710560.app877001;

final class Audio450619$16
        implements ItemCallbacks.ResultListener
{
    final Audio450619 outer;
    final AudioItem item;

    Audio450619$16(Audio450619 paramAudio450619, AudioItem paramAudioItem)
    {
        this.outer = paramAudio450619;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(LoadResult paramLoadResult)
    {
        // Hands both the captured item and the result to the outer class's static access$3300.
        Audio450619.access$3300(this.outer, this.item, paramLoadResult);
    }

    @Override
    public final void onStatus(String paramString, int paramInt)
    {
        // Only codes -3 and -1 store the message as the outer's lastErrorMessage; other codes are
        // dropped.
        if ((paramInt == -3) || (paramInt == -1))
        {
            this.outer.lastErrorMessage = paramString;
        }
    }
}
