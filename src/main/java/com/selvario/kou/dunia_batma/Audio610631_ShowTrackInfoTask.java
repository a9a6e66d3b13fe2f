/*
 * Runnable for one Audio610631 screen and item that ends an info request and opens dialog 2
 * without tag data.
 */
package com.selvario.kou.dunia_batma;

/**
 * Shows the track info dialog with only the item's title and description, and every other field
 * cleared.
 */
final class Audio610631_ShowTrackInfoTask
  implements Runnable
{
  final Audio610631 activity;
  final AudioItem item;

  Audio610631_ShowTrackInfoTask(Audio610631 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // removeDialog destroys dialog 3 rather than hiding it, so it is rebuilt if it is shown again.
    this.activity.removeDialog(3);
    // The metadata task and pending item are cleared, as no request is outstanding after this.
    this.activity.metadataTask = null; this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
