package com.selvario.kou.dunia_batma;

/**
 * Shows the track info dialog with only the item's title and description, and every other field
 * cleared.
 */
final class Audio610631$18
  implements Runnable
{
  final Audio610631 activity;
  final AudioItem ai;

  Audio610631$18(Audio610631 audio610631, AudioItem item)
  {
    this.activity = audio610631;
    this.ai = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null; this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.ai.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.ai.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
