/*
 * Runnable that fills Audio610632's track-info fields from the item alone and then opens dialog 2.
 * Clearing metadataTask and trackInfoItem ends the pending lookup, and resetting trackInfoScrollY
 * to 0 makes the dialog open at its top.
 */
package com.selvario.kou.dunia_batma;

/**
 * Fallback that opens dialog 2 with only the item's title and description.
 */
final class Audio610632_ShowTrackInfoTask
  implements Runnable
{
  final Audio610632 owner;
  final AudioItem item;
  
  Audio610632_ShowTrackInfoTask(Audio610632 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.metadataTask = null; owner.trackInfoItem = null;
    owner.trackInfoTitle = item.title;
    // Cleared so that no details from a previously shown item remain.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
