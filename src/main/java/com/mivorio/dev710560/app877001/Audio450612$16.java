/*
 * Result listener bound to an activity and an item: errors with code -3 or -1 store their
 * description in activity.lastBadHtml, other codes are ignored, and results go to
 * Audio450612.access$3300 with the item.
 */
package com.mivorio.dev710560.app877001;

final class Audio450612$16
  implements ItemCallbacks.ResultListener
{
  final Audio450612 activity;
  final AudioItem item;
  Audio450612$16(Audio450612 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String description, int errorCode)
  {
    if (errorCode == -3 || errorCode == -1)
      activity.lastBadHtml = description;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    Audio450612.access$3300(activity, item, result);
  }
}
