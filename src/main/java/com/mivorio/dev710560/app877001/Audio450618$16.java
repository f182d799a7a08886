/*
 * Links a metadata request to one AudioItem: a result is applied to that item on Audio450618, and
 * an error message is kept only for request codes -3 and -1; other errors are ignored.
 */
package com.mivorio.dev710560.app877001;

final class Audio450618$16 implements TrackMetadataTask.ResultCallback
{
	final Audio450618 outer;
	final AudioItem item;

	Audio450618$16(Audio450618 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata)
	{
		outer.applyTrackMetadata(item, trackMetadata);
	}

	@Override
	public final void onError(String errorMsg, int requestCode)
	{
		if (requestCode == -3 || requestCode == -1)
		{
			outer.metadataError = errorMsg;
		}
	}
}
