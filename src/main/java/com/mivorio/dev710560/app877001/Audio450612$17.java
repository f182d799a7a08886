/*
 * Once track info arrives, removes dialog 3, fills the activity's track-info fields and shows
 * dialog 2. Artist, album and year come from trackInfo, or are blanked when it is null. Title and
 * description always come from the item, and the shoutcast field is always cleared.
 */
package com.mivorio.dev710560.app877001;

final class Audio450612$17
  implements TrackInfoListener
{
  final Audio450612 activity;
  final AudioItem item;
  Audio450612$17(Audio450612 activity, AudioItem item)
  {
      this.activity = activity;
      this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audio450612.access$5300(activity);
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = ("");
    activity.trackInfoDescription = item.description;
    // access$5100 runs after every field is set, and access$5500 runs only after showingTrackInfo
    // becomes true.
    Audio450612.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio450612.access$5500(activity);
    activity.showDialog(2);
  }
}
