/*
 * Runnable that shows track info built only from the item's title and description, with artist,
 * album, year and shoutcast blanked. Unlike the listener variant, it calls access$5500 before
 * filling the fields and before setting showingTrackInfo.
 */
package com.mivorio.dev710560.app877001;

final class Audio450612$18
  implements Runnable
{
  final Audio450612 activity;
  final AudioItem item;

  Audio450612$18(Audio450612 activity, AudioItem item)
  {
      this.activity = activity;
      this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio450612.access$5300(activity);
    Audio450612.access$5500(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = ("");
    activity.trackInfoAlbum = ("");
    activity.trackInfoYear = ("");
    activity.trackInfoShoutcast = ("");
    activity.trackInfoDescription = item.description;
    Audio450612.access$5100(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
