package com.selvario.kou.dunia_batma;

final class Audio610632$17
  implements TagCallbacks
{
  final Audio610632 this$0;
  final AudioItem val$item;
  
  Audio610632$17(Audio610632 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  /**
   * Replaces every track-info field, so the dialog never shows values left over from a previous
   * item.
   */
  @Override
  public final void onTagsAvailable(String title, String album, String artist, String year)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.metadataTask = null; this$0.trackInfoItem = null;
    this$0.trackInfoTitle = val$item.title;
    // No tags at all yield empty artist, album and year instead of null.
    if (artist != null || album != null || year != null)
    {
      this$0.trackInfoArtist = artist;
      this$0.trackInfoAlbum = album;
      this$0.trackInfoYear = year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for a track.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
