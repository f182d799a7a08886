/*
 * Callback for a track metadata fetch: a result goes to Audio450627.showTrackInfo along with the
 * captured item, and some error codes store their message on the activity.
 */
package com.mivorio.dev710560.app877001;

final class Audio450627$16 implements TrackMetadataFetchTask.ResultCallback {
	private final Audio450627 activity;
	private final AudioItem item;
	
	Audio450627$16(Audio450627 envir, AudioItem audioItem) {
		activity = envir;
		item = audioItem;
		}
	
	@Override
	public final void onResult(TrackMetadata result) {
		Audio450627.showTrackInfo(activity, item, result);
		}
	
	@Override
	public final void onError(String message, int errorCode) {
		// Codes -3 and -1 both save the message as lastBadUrl; any other code is dropped with no
		// effect.
		if (errorCode == -3) {
			activity.lastBadUrl = message;
			}
		else if (errorCode == -1) {
			activity.lastBadUrl = message;
			}
		}
	}
